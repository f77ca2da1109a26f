/*
 * Checks for map updates when started, by binding to IdxService, casting its binder to
 * MapUpdateBinder and running a CheckForUpdatesTask with the update period and a flag telling
 * whether a connectivity change triggered the check. A start request that arrives before the
 * binding exists only binds, and onServiceConnected then runs the task from the saved start
 * intent. When the task reports completion, the service stops itself and completes the wakeful
 * intent the receiver started it with.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * A service to check for map updates.
 */
@Log(tag = "ScheduledCheckForUpdatesService")
public class ScheduledCheckForUpdatesService extends Service implements CheckForUpdatesTask.CompletionListener {

    private long mAutoUpdatePeriod;
    private MapUpdateBinder mMapUpdateBinder = null;
    private boolean mIsBound = false;
    private Context mContext = null;
    private Intent mStartIntent = null;

    @Override
    public void onCreate() {
        Logger.i("OnCreate");
        super.onCreate();
        mContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("OnStartCommand ");
        // Kept so that onServiceConnected can read its connectivity flag later and onCompleted can
        // hand it back to complete the wakeful start; a null intent is stored too.
        mStartIntent = intent;
        if (intent != null) {
            // Defaults to 0 when the extra is absent.
            mAutoUpdatePeriod = intent.getLongExtra("auto_update_period", 0);
            boolean triggeredByConnectivityChange = intent.getBooleanExtra("connectivity_changed", false);
            if (mIsBound) {
                executeCheckForUpdatesTask(triggeredByConnectivityChange);
            } else {
                bindToIdxService();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.i("onDestroy ");
        if (mIsBound) {
            unbindIdxService();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.i("onBind ");
        return null;
    }

    @Override
    public void onCompleted() {
        // Completes the most recently stored start intent.
        stopSelf();
        ScheduledCheckForUpdatesReceiver.completeWakefulIntent(mStartIntent);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMapUpdateBinder = (MapUpdateBinder) service;
            mIsBound = true;
            executeCheckForUpdatesTask(mStartIntent != null && mStartIntent.getBooleanExtra("connectivity_changed", false));
            Logger.i("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMapUpdateBinder = null;
            // Calling onDestroy here unbinds and clears mIsBound, so the next start request binds
            // again instead of trying to run the task without a binder.
            onDestroy();
        }
    };

    private void bindToIdxService() {
        if (mContext != null) {
            mContext.bindService(new Intent(mContext, IdxService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindIdxService() {
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            Logger.e("Exception occurred while unbinding from Idx service: " + e.getMessage());
        } finally {
            // Cleared even if unbinding throws, so a later start always rebinds.
            mIsBound = false;
        }
    }

    private void executeCheckForUpdatesTask(boolean triggeredByConnectivityChange) {
        // Nothing runs until the connection has delivered a binder.
        if (mMapUpdateBinder != null) {
            Logger.i("Bound to idx service, post the check for updates task");
            CheckForUpdatesTask checkForUpdatesTask = new CheckForUpdatesTask(mContext, mMapUpdateBinder, this, triggeredByConnectivityChange, mAutoUpdatePeriod);
            checkForUpdatesTask.execute();
        }
    }
}
