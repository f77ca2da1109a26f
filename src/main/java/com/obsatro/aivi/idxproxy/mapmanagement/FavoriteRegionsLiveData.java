/*
 * Builds the set of map packages a user should install around one favorite place, with the
 * favorite supplied by a subclass through getFavorite(). On first activation it binds to
 * IdxService, and once connected it registers for map-update events and observes the favorite. A
 * favorite change, a new package list or a map metadata change resets the search radius to 0 and
 * starts a background search. A search that finds nothing uninstalled and nothing in progress
 * widens the radius and searches again.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.google.common.base.Objects;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IMapUpdateListener;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.sylevia.commons.logging.Logger;

abstract class FavoriteRegionsLiveData extends LiveData<Set<InstalledPackage>> implements IMapUpdateListener {
    // Specifies the step when searching radius is used in meters
    private static final int SEARCH_RADIUS_INCREMENT_IN_METERS = 50000;
    /**
     * The cap is checked before the radius grows, so the radius runs 0, 50000, …, 1000000,
     * 1050000. That is at most 22 searches per reset before growth stops.
     */
    private static final int MAX_SEARCH_RADIUS_IN_METERS = 1000000;

    // Members required to find installed packages and update livedata
    final Context mAppContext;
    private MapUpdateBinder mBinder;
    /**
     * Static, so every instance, home and work alike, shares one finder built from the first
     * instance's application context; a static field then keeps no shorter-lived context alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static FindMapUpdateRegions mFindMapUpdateRegions;
    private AsyncTask mFindPackagesTask; // Task cancelled and restarted whenever we are asked to search for different regions.

    // Keeping track of the current search radius
    private int mRadius;
    /**
     * A reset happens only when a new favorite differs from this one, so an equal favorite emitted
     * again keeps the widened radius. Objects.equal treats two nulls as equal, so a null first
     * emission starts no search.
     */
    private FavoriteWrapper mLastFavorite;

    // Keeping track of registered listeners
    private boolean mRegisteredListeners;

    // Observer listening for favorite changes
    private final Observer<FavoriteWrapper> mFavoriteObserver = (favorite) -> {
        if (!Objects.equal(mLastFavorite, favorite)) {
            resetSearchRadius();
        }
        mLastFavorite = favorite;
    };

    FavoriteRegionsLiveData(Context context) {
        this.mAppContext = context.getApplicationContext();
        if (mFindMapUpdateRegions == null) mFindMapUpdateRegions = new FindMapUpdateRegions(mAppContext);
    }

    /**
     * Any new package list may change which regions are uninstalled, so the search restarts from
     * the smallest area.
     */
    @Override public void onInstalledPackagesReceived(List<InstalledPackage> installedPackages) {
        Logger.d("onInstalledPackagesReceived(), resetting search radius");
        resetSearchRadius();
    }

    @Override public void onFreeMapSpaceChanged(long freeMapSpace) {

    }

    @Override public void onUsedMapSpaceChanged(long usedMapSpace) {

    }

    @Override public void onTempMapSpaceChanged(long tempMapSpace) {

    }

    /**
     * Re-runs the search only when the progressing package is in the current value, keeping the
     * radius as it is; the contains check relies on InstalledPackage equality.
     */
    @Override public void onProgress(InstalledPackage installedPackage, int progress) {
        if (getValue() != null && getValue().contains(installedPackage)) {
            updateLiveDataValue();
        }
    }

    @Override public void onMapMetaDataChangeReceived() {
        Logger.d("onMapMetaDataChangeReceived(), resetting search radius");
        resetSearchRadius();
    }

    @Override public void onNetworkErrorDuringDownload() {

    }

    /**
     * Copying into a HashSet drops duplicates. While mBinder is still null the finder returns an
     * empty list.
     */
    @NonNull private Set<InstalledPackage> getPackagesToInstall(FavoriteWrapper favorite, int radiusInMeters) {
        Set<InstalledPackage> regionsToInstall = new HashSet<>();
        regionsToInstall.addAll(mFindMapUpdateRegions.findPackagesForFavorite(favorite, radiusInMeters, mBinder));
        return regionsToInstall;
    }

    /**
     * Binding happens once, on first activation. onInactive does nothing, so the service binding
     * and the forever-observer stay after the last observer leaves.
     */
    @Override protected void onActive() {
        if (!mRegisteredListeners) {
            registerListeners();
        }
    }

    @Override protected void onInactive() {
    }

    @SuppressLint("StaticFieldLeak") private void updateLiveDataValue() {
        // Cancelling with true stops the old task's onPostExecute from running, so a stale result
        // for an earlier favorite or radius cannot overwrite the value.
        if (mFindPackagesTask != null) {
            mFindPackagesTask.cancel(true);
        }
        // The favorite and mRadius are captured when the task starts, so later radius changes do
        // not affect a running search.
        mFindPackagesTask = new AsyncTask<FavoriteWithRadius, Void, Set<InstalledPackage>>() {
            @Override
            protected Set<InstalledPackage> doInBackground(FavoriteWithRadius... favoritesArray) {
                Logger.d("Finding packages to install with a radius of " + favoritesArray[0].radius + " for " + getFavoriteName());
                return getPackagesToInstall(favoritesArray[0].favorite, favoritesArray[0].radius);
            }

            @Override
            protected void onPostExecute(Set<InstalledPackage> foundPackages) {
                // Found packages also include in-progress ones, so the published value keeps only
                // the uninstalled ones. An in-progress download anywhere stops the radius from
                // growing.
                Set<InstalledPackage> notInstalled = filterNotInstalled(foundPackages);
                setValue(notInstalled);
                // If no packages are found yet and none are in progress, keep looking with a higher radius.
                if (notInstalled.isEmpty() && filterInProgress(foundPackages).isEmpty()) {
                    Logger.d("Increase search radius for " + getFavoriteName());
                    increaseSearchRadiusWith(SEARCH_RADIUS_INCREMENT_IN_METERS);
                }
            }
        }.execute(new FavoriteWithRadius(getFavorite().getValue(), mRadius));
    }

    private void increaseSearchRadiusWith(int increment) {
        // A null favorite ends the chain: the finder returns nothing for it, so nothing is found,
        // yet the radius does not grow and no further search runs.
        if (mRadius <= MAX_SEARCH_RADIUS_IN_METERS && getFavorite().getValue() != null) {
            mRadius += increment;
            updateLiveDataValue();
        }
    }

    boolean isInWiderRadius() {
        // True after at least one widening; 0 means only the best-matching regions of the
        // favorite's coordinate were searched.
        return mRadius != 0;
    }

    private void resetSearchRadius() {
        mRadius = 0;
        updateLiveDataValue();
    }

    abstract LiveData<FavoriteWrapper> getFavorite();

    abstract String getFavoriteName();

    private static Set<InstalledPackage> filterNotInstalled(Set<InstalledPackage> installedPackages) {
        Set<InstalledPackage> ret = new HashSet<>();

        for (InstalledPackage p : installedPackages) {
            if (FindMapUpdateRegions.isNotInstalled(p)) {
                ret.add(p);
            }
        }

        return ret;
    }

    private static Set<InstalledPackage> filterInProgress(Set<InstalledPackage> installedPackages) {
        Set<InstalledPackage> ret = new HashSet<>();

        for (InstalledPackage p : installedPackages) {
            if (FindMapUpdateRegions.isInProgress(p)) {
                ret.add(p);
            }
        }

        return ret;
    }

    private final ServiceConnection mIdxServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The direct cast works only because the service runs in the same process and returns
            // its local Binder.
            mBinder = (MapUpdateBinder) binder;
            onBind();
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            mBinder = null;
        }
    };

    private void registerListeners() {
        mRegisteredListeners = true;
        mAppContext.bindService(new Intent(mAppContext, IdxService.class), mIdxServiceConnection, Context.BIND_WAIVE_PRIORITY);
    }

    protected void onBind() {
        // Registration comes first so mBinder is set before observeForever, which delivers any
        // current favorite at once and so may start the first search.
        mBinder.register(this);
        getFavorite().observeForever(mFavoriteObserver);
    }

    private void unregisterListeners() {
        getFavorite().removeObserver(mFavoriteObserver);
        if (mBinder != null) {
            mBinder.unregister(this);
            mBinder = null;
        }
        mAppContext.unbindService(mIdxServiceConnection);
        mRegisteredListeners = false;
    }

    // Helper class containing a favorite with a radius.
    private static class FavoriteWithRadius {
        FavoriteWrapper favorite;
        int radius;

        FavoriteWithRadius(FavoriteWrapper favorite, int radius) {
            this.favorite = favorite;
            this.radius = radius;
        }
    }

}
