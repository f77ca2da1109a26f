package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import nl.sylevia.commons.logging.Logger;

/**
 * Receive the scheduled alarm to check for updates. The actual task is done in the ScheduledCheckForUpdatesService.
 */
public class ScheduledCheckForUpdatesReceiver extends WakefulBroadcastReceiver {
    /**
     * Action name of the scheduled check for updates intent.
     */
    public static final String ACTION_SCHEDULED_CHECK_FOR_UPDATES = "com.obsatro.aivi.idxproxy.mapmanagement.SCHEDULED_CHECK_FOR_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is only logged. No service starts and no wake lock is
        // taken.
        if (intent != null && ACTION_SCHEDULED_CHECK_FOR_UPDATES.equals(intent.getAction())) {
            Logger.i("Received alarm to check for updates.");
            Intent serviceIntent = new Intent(context, ScheduledCheckForUpdatesService.class);
            serviceIntent.setAction(ACTION_SCHEDULED_CHECK_FOR_UPDATES);
            // Forwarded unchanged under the same key the service reads; 0 when the alarm carried
            // none.
            final long autoUpdatePeriod = intent.getLongExtra("auto_update_period", 0);
            serviceIntent.putExtra("auto_update_period", autoUpdatePeriod);
            // Holds a wake lock until the service passes this intent to completeWakefulIntent.
            startWakefulService(context, serviceIntent);
        } else {
            Logger.e("Received invalid intent.");
        }
    }
}
