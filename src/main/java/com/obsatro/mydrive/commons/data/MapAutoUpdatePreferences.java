/*
 * Stores one auto-update choice per map region in private shared preferences, as the enum
 * constant's name under a key built from the region id. One instance is shared through getInstance
 * and tied to the application context. Reads fall back to a build-time default when a region has
 * no entry or its stored name matches no constant.
 */
package com.obsatro.mydrive.commons.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsatro.mydrive.commons.BuildConfig;

import java.util.Locale;

/**
 * The user's automatic map update setting per map region, kept in shared preferences.
 */
public final class MapAutoUpdatePreferences {

    /**
     * Whether a region's map is updated automatically: always, only over Wi-Fi, or never.
     */
    public enum AutoUpdateSetting {
        ON,
        OFF,
        WIFI_ONLY
    }

    private static final String PREFS_NAME = "MapAutoUpdatePreferences";
    private static final String REGION_KEY_FORMAT = "auto_update_region_%d";

    private static MapAutoUpdatePreferences sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private MapAutoUpdatePreferences(final Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized MapAutoUpdatePreferences getInstance(final Context context) {
        // Uses the application context when there is one, so the singleton does not hold an
        // activity; a different context replaces the instance.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MapAutoUpdatePreferences(appContext);
        }
        return sInstance;
    }

    public AutoUpdateSetting getAutoUpdateSetting(final int regionId) {
        // The build config flag picks the default: WIFI_ONLY when set, otherwise OFF.
        final AutoUpdateSetting defaultSetting = BuildConfig.AUTO_UPDATE_DEFAULT_WIFI
                ? AutoUpdateSetting.WIFI_ONLY : AutoUpdateSetting.OFF;
        final String name = mPrefs.getString(key(regionId), defaultSetting.name());
        try {
            // A stored name that matches no constant gives the default instead of an exception.
            return AutoUpdateSetting.valueOf(name);
        } catch (IllegalArgumentException e) {
            return defaultSetting;
        }
    }

    public void setAutoUpdateSetting(final int regionId, final AutoUpdateSetting setting) {
        mPrefs.edit().putString(key(regionId), setting.name()).apply();
    }

    private static String key(final int regionId) {
        // Locale.US keeps the digits ASCII whatever the device locale, e.g. region 7 gives the key
        // auto_update_region_7.
        return String.format(Locale.US, REGION_KEY_FORMAT, regionId);
    }
}
