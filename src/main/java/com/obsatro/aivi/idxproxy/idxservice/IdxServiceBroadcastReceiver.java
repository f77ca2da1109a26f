package com.obsatro.aivi.idxproxy.idxservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nl.sylevia.commons.logging.Logger;

/**
 *
 * Broadcast receiver that starts the IDXService on a certain event, if the user is logged in.
 *
 */
public class IdxServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as logged out, so nothing starts before the first login.
        if(prefs.getBoolean("pref_navcloud_logged_in", false)) {
            Logger.d("User is logged in, starting IDX service...");
            // The received intent is retargeted explicitly at IdxService, so its action and extras
            // reach onStartCommand.
            intent.setClass(context, IdxService.class);
            context.startService(intent);
        }
    }
}
