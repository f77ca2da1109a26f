/*
 * Drives periodic automatic checks for map updates. The constructor schedules a repeating wake-up
 * alarm that broadcasts to ScheduledCheckForUpdatesReceiver once per period, which is one day
 * unless changed. It also listens for a private broadcast that can change the period and
 * reschedule the alarm. Connectivity changes start a check directly on
 * ScheduledCheckForUpdatesService when the network comes back. The current period travels in each
 * intent under AUTO_UPDATE_INTENT_PERIOD_KEY, and stop undoes the listener and receiver
 * registrations.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.obsatro.commons.NetworkManager;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "AutoUpdateManager")
public class AutoUpdateManager implements NetworkManager.IConnectivityChangedListener {
    public static final String AUTO_UPDATE_INTENT_PERIOD_KEY = "auto_update_period";
    public static final String KEY_CONNECTIVITY_CHANGED = "connectivity_changed";
    public static final long ACCURACY_MS = DateUtils.MINUTE_IN_MILLIS * 15;
    private static final String ACTION_AUTO_UPDATE_PERIOD = "com.obsatro.aivi.idxproxy.mapmanagement.AUTO_UPDATE_PERIOD";
    private static final String KEY_UPDATE_PERIOD = "update_period";
    private static final long AUTO_UPDATE_DEFAULT_PERIOD_MS = DateUtils.DAY_IN_MILLIS;

    private final NetworkManager mNetworkManager;
    private final Context mContext;
    private PendingIntent mScheduledCheckForUpdatesAlarmIntent = null;
    private final AlarmManager mAlarmManager;
    private long mAutoUpdatePeriod;

    public AutoUpdateManager(Context context) {
        mContext = context;
        mNetworkManager = new NetworkManager(context);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // The period must be set before scheduling, because the alarm intent carries
        // mAutoUpdatePeriod as its interval and as an extra.
        mAutoUpdatePeriod = AUTO_UPDATE_DEFAULT_PERIOD_MS;
        mContext.registerReceiver(mAutoUpdatePeriodReceiver, new IntentFilter(ACTION_AUTO_UPDATE_PERIOD));

        scheduleAutoCheckForUpdates();
        // Register listener to check for auto updates when connection is available again
        mNetworkManager.register(this);
    }

    /**
     * Detect that connectivity is available again. Perform a check for updates.
     */
    @Override
    public void onConnectivityChanged() {
        Logger.i("Connectivity changed");
        // A check is triggered only when the change leaves the network connected. Losing
        // connectivity is just logged.
        if (mNetworkManager.isNetworkConnected()) {
            Logger.i("Trigger automatic updates as Network is connected again");
            Intent alarmIntent = new Intent(mContext, ScheduledCheckForUpdatesService.class);
            alarmIntent.setAction("com.obsatro.aivi.idxproxy.mapmanagement.SCHEDULED_CHECK_FOR_UPDATES");
            alarmIntent.putExtra(AUTO_UPDATE_INTENT_PERIOD_KEY, mAutoUpdatePeriod);
            // This flag lets the service tell an on-demand check apart from an alarm-triggered
            // one, which carries only the period.
            alarmIntent.putExtra(KEY_CONNECTIVITY_CHANGED, true);
            mContext.startService(alarmIntent);

        }
    }

    private final BroadcastReceiver mAutoUpdatePeriodReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Logger.i("UpdatePeriodBroadcastReceiver");
            // The action check ignores any other intent. A period broadcast without the extra
            // falls back to one day.
            if (intent != null && ACTION_AUTO_UPDATE_PERIOD.equals(intent.getAction())) {
                long updatePeriod = intent.getLongExtra(KEY_UPDATE_PERIOD, AUTO_UPDATE_DEFAULT_PERIOD_MS);
                // Rescheduling restarts the alarm from the current time, so it is skipped when the
                // period is unchanged. For example, a broadcast of 3,600,000 ms replacing the
                // default 86,400,000 ms reschedules the alarm to roughly hourly checks.
                if (updatePeriod != mAutoUpdatePeriod) {
                    setAutoUpdatePeriod(updatePeriod);
                    scheduleAutoCheckForUpdates();
                }
            }
    	}
    };

    private void setAutoUpdatePeriod(long autoUpdatePeriod) {
    	mAutoUpdatePeriod = autoUpdatePeriod;
    }

    /**
     * A second call makes unregisterReceiver throw IllegalArgumentException, because the receiver
     * is no longer registered.
     */
    public synchronized void stop() {
        mNetworkManager.unregister(this);
        mNetworkManager.release();
        mContext.unregisterReceiver(mAutoUpdatePeriodReceiver);
    }

    /**
     * Schedules an alarm to check for updates at a given period.
     */
    private synchronized void scheduleAutoCheckForUpdates() {
        // Without an AlarmManager nothing is scheduled. Otherwise the alarm from a previous call
        // is cancelled first, so a change of period does not leave two repeating alarms.
        if (mAlarmManager == null) {
            Logger.e("Can't schedule automatic check for updates because the alarmmanager is null.");
        } else {
            // Cancel potential periodic alarms that are set up periodically
            // using an AlarmManager
            removeScheduledCheckForUpdatesTask();
            Logger.i("Schedule automatic check for updates every: " + mAutoUpdatePeriod + " ms");
            // Schedule a new Alarm with a specific period
            Intent alarmIntent = new Intent(mContext, ScheduledCheckForUpdatesReceiver.class);
            alarmIntent.setAction("com.obsatro.aivi.idxproxy.mapmanagement.SCHEDULED_CHECK_FOR_UPDATES");
            alarmIntent.putExtra(AUTO_UPDATE_INTENT_PERIOD_KEY, mAutoUpdatePeriod);
            // FLAG_UPDATE_CURRENT makes a matching PendingIntent carry the new period extra
            // instead of the one from an earlier schedule.
            mScheduledCheckForUpdatesAlarmIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final long updatePeriodOrigin = SystemClock.elapsedRealtime();
            // The first trigger is requested for now, with later ones roughly one period apart.
            // Inexact repeating lets the system shift deliveries to batch them with other alarms.
            // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device.
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, updatePeriodOrigin, mAutoUpdatePeriod, mScheduledCheckForUpdatesAlarmIntent);
        }
    }

    /**
     * Cancels the scheduled check for updates task
     */
    private void removeScheduledCheckForUpdatesTask() {
        // On the first schedule no PendingIntent is held yet, so nothing is cancelled.
        if (mAlarmManager != null && mScheduledCheckForUpdatesAlarmIntent != null) {
            mAlarmManager.cancel(mScheduledCheckForUpdatesAlarmIntent);
            mScheduledCheckForUpdatesAlarmIntent = null;
        }
    }
}
