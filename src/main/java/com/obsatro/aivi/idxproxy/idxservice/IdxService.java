/*
 * Android service that owns one IdxServiceImpl at a time. It builds and starts it in onCreate,
 * stops it in onDestroy, and rebuilds it when the default locale changes while map update is on.
 * Binding returns the binder of the current instance, and START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package com.obsatro.aivi.idxproxy.idxservice;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import java.util.Locale;

import nl.sylevia.commons.logging.Logger;

/**
 *
 * Service hosting the IDX proxy. The proxy is restarted when the locale changes while map update is enabled.
 *
 */
public class IdxService extends Service {

    private IdxServiceImpl mIdxServiceImpl = null;
    /**
     * This is compared on each configuration change, but it is updated only when a restart
     * actually happens.
     */
    Locale mCurrentLocale = Locale.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("Creating IdxService...");

        startDependencies();
    }

    @Override
    public void onDestroy() {
        Logger.d("Destroying IdxService...");

        stopDependencies();

        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIdxServiceImpl != null ? mIdxServiceImpl.getBinder() : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The locale is not tracked while map update is off, so a change made during that time
        // triggers a restart only at a later configuration change.
        if(null != mIdxServiceImpl && mIdxServiceImpl.isMapUpdateEnabled()) {
            Locale locale = Locale.getDefault();
            if (!mCurrentLocale.equals(locale)) {
                mCurrentLocale = locale;
                // The old instance must stop before the new one starts, because both use the TCP
                // server, the event bus registration and the IDX library.
                stopDependencies();
                startDependencies();
            }
        }
    }

    private void startDependencies() {
        mIdxServiceImpl = new IdxServiceImpl(this);
        mIdxServiceImpl.start();
    }

    private void stopDependencies() {
        if(null != mIdxServiceImpl) {
            mIdxServiceImpl.stop();
            mIdxServiceImpl = null;
        }
    }
}
