/*
 * Reads the Wi-Fi hotspot state through members of WifiManager that the SDK does not make public.
 * A static initializer looks up the isWifiApEnabled method and the WIFI_AP_STATE_CHANGED_ACTION
 * constant once per class load. Lookup failures are only logged, leaving the method null or the
 * action at its literal default. Instance queries then return false instead of throwing.
 */
package com.obsatro.mydrive.commons.models;

import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

import nl.sylevia.commons.logging.Logger;

/**
 * Reflection-based access to the Wi-Fi access point (hotspot) state of {@link WifiManager}.
 */
public class WifiApControl {

    private static Method isWifiApEnabled;

    /**
     * Not final, so the static block can replace it with the framework's value. This literal is
     * used if that lookup fails.
     */
    public static String WIFI_AP_STATE_CHANGED_ACTION =
        "android.net.wifi.WIFI_AP_STATE_CHANGED";

    static {
        // lookup methods and field not defined publicly in the SDK.
        Class<?> cls = WifiManager.class;
        try {
            // getDeclaredMethod searches only methods declared directly on WifiManager, not
            // inherited ones.
            isWifiApEnabled = cls.getDeclaredMethod("isWifiApEnabled");
        } catch (NoSuchMethodException e) {
            Logger.e(e, e.getMessage());
        }
        try {
            WIFI_AP_STATE_CHANGED_ACTION =
                (String) cls.getDeclaredField("WIFI_AP_STATE_CHANGED_ACTION").get(null);
        } catch (NoSuchFieldException e) {
            Logger.e(e, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e(e, e.getMessage());
        }
    }

    private final WifiManager mgr;

    public WifiApControl(WifiManager wifiMgr) {
        mgr = wifiMgr;
    }

    public boolean isWifiApEnabled() {
        try {
            // When the method could not be found or no manager was given, the check fails and the
            // call falls through to return false.
            if (mgr != null && isWifiApEnabled != null)
                return (Boolean) isWifiApEnabled.invoke(mgr);
        } catch (Exception e) {
            // Any failure of the reflective call, such as an access error or a null result when
            // unboxing, is logged and also yields false.
            Logger.e(e, e.getMessage());
        }
        return false;
    }

}
