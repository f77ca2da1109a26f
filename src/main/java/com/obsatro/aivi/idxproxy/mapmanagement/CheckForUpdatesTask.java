package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.commons.NetworkManager;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;
import com.obsatro.mydrive.commons.models.UserLoginStateModel;

import java.util.List;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Task that checks for map updates and starts downloads when an update is found.
 */
@Log(tag = "CheckForUpdatesTask")
public class CheckForUpdatesTask extends AsyncTask<Void, Void, Void> implements UserLoginStateModel.Callback {
    private static final String sLastUpdateWiFiKey = "LastUpdateTimeWiFiKey";
    private static final String sLastUpdateMobileKey = "LastUpdateTimeMobileKey";

    private boolean mWiFiUpdateElapsed;
    private boolean mMobileUpdateElapsed;

    private boolean mSuccess = false;

    private final Context mContext;
    private final MapAutoUpdatePreferences mMapAutoUpdatePreferences;
    private final NetworkManager mNetworkManager;

    private final CompletionListener mCompletionListener;

    private volatile boolean mUserLoggedIn = false;
    private UserLoginStateModel mUserLoginStateModel;

    private final MapUpdateBinder mMapUpdateBinder;

    private final long mAutoUpdatePeriod;

    private final boolean mTriggeredByConnectivityChange;

    private static final String sSharedPrefKey = "LastUpdateTimePref";

    /**
     * Constructor.
     * @param context Application context
     * @param mapUpdateBinder reference to the map update binder
     * @param completionListener callback upon task completion, can be null
     * @param triggeredByConnectivityChange whether the task was triggered by a connectivity change
     * @param period time in milliseconds between auto updates
     */
    public CheckForUpdatesTask(@NonNull Context context, @NonNull MapUpdateBinder mapUpdateBinder, CompletionListener completionListener, boolean triggeredByConnectivityChange, long period) {
        mContext = context;
        mNetworkManager = new NetworkManager(context);
        mMapUpdateBinder = mapUpdateBinder;
        mMapAutoUpdatePreferences = mMapUpdateBinder.getMapAutoUpdatePreferences(context);
        mCompletionListener = completionListener;
        mAutoUpdatePeriod = period;
        mTriggeredByConnectivityChange = triggeredByConnectivityChange;
        mUserLoginStateModel = new UserLoginStateModel();
        mUserLoginStateModel.bind(this);
    }

    @Override
    public void onUserLoginStateChanged(boolean userLoggedIn) {
        mUserLoggedIn = userLoggedIn;
    }

    @Override
    public void onBound() {

    }

    /**
     * Store update time checks.
     * @param key last update time key.
     */
    private void storeTimestamp(@NonNull String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(sSharedPrefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Check if update period has elapsed.
     * @param key last update time key.
     * @return true if update interval has elapsed.
     */
    private boolean isPeriodElapsed(@NonNull String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(sSharedPrefKey, Context.MODE_PRIVATE);
        long lastUpdateMillis = sharedPreferences.getLong(key, 0);
        final long threshold = AutoUpdateManager.ACCURACY_MS;
        long elapsedMillis = System.currentTimeMillis() - lastUpdateMillis;
        Logger.i("Elapsed %dms since last update (key = %s. Threshold is %dms, accuracy is %dms.", elapsedMillis, key, mAutoUpdatePeriod, threshold);
        return elapsedMillis >= (mAutoUpdatePeriod - threshold);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mWiFiUpdateElapsed = isPeriodElapsed(sLastUpdateWiFiKey);
        mMobileUpdateElapsed = isPeriodElapsed(sLastUpdateMobileKey);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.i(".run start with period: " + mAutoUpdatePeriod + "ms.");
        try {

            Logger.i(".run start at: " + SystemClock.elapsedRealtime());

            //The map update handling cannot continue without a binder
            if (mMapUpdateBinder == null) {
                Logger.i(".run: not bound to idx library");
                return null;
            }

            // 1. perform check for updates.
            // 2. when data found: start downloading.
            if (!mNetworkManager.isNetworkConnected()) {
                Logger.i(".run: no network connected");
                return null;
            }

            //If the task was triggered by a connectivity change AND no update period
            //has expired then this auto-update task is aborted
            if (mTriggeredByConnectivityChange && !mWiFiUpdateElapsed && !mMobileUpdateElapsed) {
                Logger.i("Auto update period hasn't elapsed yet.");
                return null;
            }

            List<InstalledPackage> installedPackages = mMapUpdateBinder.getInstalledPackages();

            for (InstalledPackage installedPackage : installedPackages) {
                if (installedPackage.getState() == InstalledPackage.PackageState.kUpdateAvailable) {
                    if (!installedPackage.isAllRegions() && isUpdatePackageAvailable(installedPackage)) {
                        Logger.d(".run : update available for regionId : " + installedPackage.getRegionId());

                        // Navigation regions follow the user's auto update setting, other regions require WiFi.
                        if (mMapUpdateBinder.isNavigationType(installedPackage)) {
                            if (isUpdateAllowed(installedPackage)) {
                                Logger.i(".run: fetching region " + installedPackage.getUpdatePackage().getUpdateId());
                                mMapUpdateBinder.updateMap(installedPackage, true);
                            }
                        } else if (mNetworkManager.isWifiNetworkAvailable()) {
                            Logger.i(".run non-navi package: fetching region " + installedPackage.getUpdatePackage().getUpdateId());
                            mMapUpdateBinder.updateMap(installedPackage, true);
                        }
                    }
                }
            }

            Logger.i(".run done at: " + SystemClock.elapsedRealtime());
            mSuccess = true;
        } catch (Throwable t) {
            Logger.w(t, "an exception occurred");
            throw t;
        } finally {
            if (mCompletionListener != null) {
                mCompletionListener.onCompleted();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        mNetworkManager.release();

        // Store last update timestamp for WiFi/Mobile to avoid frequent auto updates
        if (mSuccess) {
            if (mMobileUpdateElapsed) {
                storeTimestamp(sLastUpdateMobileKey);
            }
            if (mWiFiUpdateElapsed) {
                storeTimestamp(sLastUpdateWiFiKey);
            }
        }
    }

    /**
     * Determine if an idx library managed update is allowed for a certain {@link InstalledPackage}.
     * Please note that the result of this function is dependent on the user's preference and,
     * for the WiFi only setting, on WiFi being available.
     *
     * @param pkg reference to the {@code InstalledPackage}
     * @return {@code true} if allowed, {@code false} if not allowed
     */
    private boolean isUpdateAllowed(@NonNull InstalledPackage pkg) {
        if (mMapAutoUpdatePreferences != null && pkg != null) {
            MapAutoUpdatePreferences.AutoUpdateSetting autoUpdateSetting = mMapAutoUpdatePreferences.getAutoUpdateSetting(pkg
                    .getRegionId());

            if (((!mTriggeredByConnectivityChange || mMobileUpdateElapsed)
                    && autoUpdateSetting == MapAutoUpdatePreferences.AutoUpdateSetting.ON)
                    || (autoUpdateSetting == MapAutoUpdatePreferences.AutoUpdateSetting.WIFI_ONLY
                    && (!mTriggeredByConnectivityChange || mWiFiUpdateElapsed)
                    && mNetworkManager != null && mNetworkManager.isWifiNetworkAvailable())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if update package is available.
     *
     * @param installedPackage package info.
     * @return true if update package is available.
     */
    private static boolean isUpdatePackageAvailable(@Nullable InstalledPackage installedPackage) {
        return null != installedPackage && null != installedPackage.getUpdatePackage();
    }

    /**
     * Completion listener interface. Can be implemented when operation completion hooks are required.
     */
    public interface CompletionListener {
        void onCompleted();
    }
}
