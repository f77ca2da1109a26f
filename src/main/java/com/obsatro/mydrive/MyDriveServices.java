/*
 * Gives app code access to the route and location managers, a private preferences file and
 * in-process broadcasts. It keeps only the application context, and each instance builds its own
 * ManagersProvider, whose fields are injected in its constructor.
 */
package com.obsatro.mydrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;

/**
 * This class is the entry point for developers to get access to the MyDrive Services and Managers.
 */
public class MyDriveServices {
    private static final String PREFERENCES_NAME = "MY_DRIVE_SERVICES_PREFS";

    private final Context mAppContext;
    private final ManagersProvider mManagersProvider;

    public MyDriveServices(final Context appContext) {
        // The application context is held so this object does not keep an activity alive;
        // ManagersProvider still receives the context as passed in.
        mAppContext = appContext.getApplicationContext();
        mManagersProvider = new ManagersProvider(appContext);
    }

    public Context getAppContext() {
        return mAppContext.getApplicationContext();
    }

    public RouteManager getRouteManager() {
        return mManagersProvider.getRouteManager();
    }

    public LocationManager getLocationManager() {
        return mManagersProvider.getLocationManager();
    }

    public SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * The instance and static variants open the same private file by name, so a value written
     * through one is visible through the other.
     */
    public static SharedPreferences getSharedPreferences(final Context aContext) {
        return aContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    public void registerReceiver(final String aIntentAction, final BroadcastReceiver aBroadcastReceiver) {
        // Delivery stays within this process; each call adds a filter for one action, so one
        // receiver can be registered for several actions.
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(aBroadcastReceiver, new IntentFilter(aIntentAction));

    }

    public void unregisterReceiver(final BroadcastReceiver aBroadcastReceiver) {
        // Removes the receiver from every action it was registered for.
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(aBroadcastReceiver);
    }

    public void sendBroadcastSync(final String aIntentAction, final Intent aIntent) {
        // Replaces any action already on the intent; sendBroadcastSync runs the matching receivers
        // on the calling thread before returning.
        aIntent.setAction(aIntentAction);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcastSync(aIntent);
    }
}
