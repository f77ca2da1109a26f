/*
 * Merges the home and work package sets into one LiveData singleton. It records which of the two
 * sources currently has packages, and from that derives a value telling which favorite the updates
 * are for.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Transformations;
import android.content.Context;
import android.support.annotation.MainThread;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.HashSet;
import java.util.Set;

import nl.sylevia.commons.logging.Logger;

final class HomeWorkRegionsMediatorLiveData extends MediatorLiveData<Set<InstalledPackage>> {

    public enum AvailableFavorite {HOME, WIDER_HOME, WORK, WIDER_WORK, BOTH, NONE}

    // Specifies the step when searching radius is used in meters
    private static final int SEARCH_RADIUS_INCREMENT_IN_METERS = 30000;

    // Private members
    private boolean mAvailableUpdatesForHome;
    private boolean mAvailableUpdatesForWork;
    private HomeRegionsLiveData mHome;
    private WorkRegionsLiveData mWork;
    /**
     * Runs only while observed. An empty merge gives NONE, and two non-empty sources give BOTH.
     * Otherwise the non-empty source decides, and a widened radius picks the WIDER variant. For
     * example, home {A}, work empty and a home radius of 50000 give WIDER_HOME.
     */
    private final LiveData<AvailableFavorite> updatesAvailableFor = Transformations.map(this, regions -> {
        if (regions.isEmpty()) {
            return AvailableFavorite.NONE;
        }
        if (mAvailableUpdatesForHome && mAvailableUpdatesForWork) {
            return AvailableFavorite.BOTH;
        }
        return mAvailableUpdatesForHome
                ? (mHome.isInWiderRadius() ? AvailableFavorite.WIDER_HOME : AvailableFavorite.HOME)
                : (mWork.isInWiderRadius() ? AvailableFavorite.WIDER_WORK : AvailableFavorite.WORK);
    });

    private static HomeWorkRegionsMediatorLiveData sInstance;

    /**
     * No synchronization; the main-thread rule keeps two callers from creating two instances.
     */
    @MainThread public static HomeWorkRegionsMediatorLiveData get(Context context) {
        if (sInstance == null) {
            sInstance = new HomeWorkRegionsMediatorLiveData(context);
        }
        return sInstance;
    }

    /**
     * Both fields are set here before any observer can activate the mediator, so each source's
     * callback can read the other source.
     */
    private HomeWorkRegionsMediatorLiveData(Context appContext) {
        addHomeSource(new HomeRegionsLiveData(appContext));
        addWorkSource(new WorkRegionsLiveData(appContext));
    }

    private void addHomeSource(HomeRegionsLiveData home) {
        this.mHome = home;
        addSource(home, installedPackages -> {
            // A null value from a source counts as empty. The copy is then unioned with the other
            // source's last value, so the merged set never loses that side.
            Set<InstalledPackage> packages = (installedPackages == null) ? new HashSet<>() : new HashSet<>(installedPackages);
            mAvailableUpdatesForHome = !packages.isEmpty();
            Logger.d("Packages available for home: " + packages);
            if (mWork.getValue() != null) {
                packages.addAll(mWork.getValue());
            }
            setValue(packages);
        });
    }

    private void addWorkSource(WorkRegionsLiveData work) {
        this.mWork = work;
        addSource(work, installedPackages -> {
            Set<InstalledPackage> packages = (installedPackages == null) ? new HashSet<>() : new HashSet<>(installedPackages);
            mAvailableUpdatesForWork = !packages.isEmpty();
            Logger.d("Packages available for work: " + packages);
            if (mHome.getValue() != null) {
                packages.addAll(mHome.getValue());
            }
            setValue(packages);
        });
    }

    LiveData<AvailableFavorite> getUpdatesAvailableFor() {
        return updatesAvailableFor;
    }
}
