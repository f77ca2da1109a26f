/*
 * Maps a favorite's coordinate to map-region ids, then picks the head unit's packages in those
 * regions that are not installed, plus every package in progress. A radius of 0 asks for the
 * best-matching regions of the coordinate; any other radius asks for all regions within that many
 * meters. The region lookup is built lazily and rebuilt on later calls while loading it fails.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import nl.sylevia.commons.logging.Logger;

class FindMapUpdateRegions {

    private final Context mContext;
    @Nullable private Coordinate2MapUpdateRegion mCoordinate2MapUpdateRegion;

    FindMapUpdateRegions(Context context) {
        mContext = context;
    }

    private Coordinate2MapUpdateRegion getCoordinate2MapUpdateRegion() {
        // On FileNotFoundException the field stays null and the call returns null; the next call
        // tries to load it again.
        if (mCoordinate2MapUpdateRegion != null) return mCoordinate2MapUpdateRegion;

        try {
            mCoordinate2MapUpdateRegion = new Coordinate2MapUpdateRegion(mContext);
        } catch (FileNotFoundException e) {
            Logger.d(e.getMessage());
        }
        return mCoordinate2MapUpdateRegion;
    }

    private List<Integer> getRegionsOf(FavoriteWrapper favorite, int withRadiusInMeters) {
        if (getCoordinate2MapUpdateRegion() == null || favorite == null) {
            return new ArrayList<>();
        }
        // For example, radius 0 gives only the top-match regions of the coordinate, while 50000
        // gives every region within 50 km of it.
        return withRadiusInMeters == 0 ? getCoordinate2MapUpdateRegion().findTopMatchRegionsByCoord(favorite.getCoordinates()) :
                getCoordinate2MapUpdateRegion().findRadiusByCoord(favorite.getCoordinates(), withRadiusInMeters);
    }

    // Find packages of the given regions that are not installed, plus any package that is in progress.
    private static ArrayList<InstalledPackage> findNotInstalledOrInProgress(List<Integer> regions, List<InstalledPackage> installedPackages) {
        final ArrayList<InstalledPackage> notInstalledPackagesForRegions = new ArrayList<>();

        // With no regions found, the result is empty even when packages are in progress elsewhere.
        if (regions.isEmpty() || installedPackages.isEmpty()) {
            return notInstalledPackagesForRegions;
        }

        for (InstalledPackage installedPackage : installedPackages) {
            if ((regions.contains(installedPackage.getRegionId()) && isNotInstalled(installedPackage))
                    || isInProgress(installedPackage)) {
                notInstalledPackagesForRegions.add(installedPackage);
            }
        }
        return notInstalledPackagesForRegions;
    }

    static boolean isNotInstalled(InstalledPackage installedPackage) {
        InstalledPackage.PackageState state = installedPackage.getState();
        return state == InstalledPackage.PackageState.kNotInstalled;
    }

    static boolean isInProgress(InstalledPackage installedPackage) {
        InstalledPackage.PackageState state = installedPackage.getState();
        // A downloaded update or a package selected to install counts as in progress, as does an
        // active download.
        return state == InstalledPackage.PackageState.kDownloadInProgress
                || state == InstalledPackage.PackageState.kUpdateDownloaded
                || state == InstalledPackage.PackageState.kSelectedToInstall;
    }

    ArrayList<InstalledPackage> findPackagesForFavorite(FavoriteWrapper favorite, int radiusInMeters, MapUpdateBinder mapUpdateBinder) {
        List<InstalledPackage> installedPackages = new ArrayList<>();
        if (mapUpdateBinder != null) {
            installedPackages = mapUpdateBinder.getInstalledPackages();
        }

        // A null binder or an empty package list returns early, before any region lookup.
        if (installedPackages.isEmpty()) {
            return new ArrayList<>();
        }

        List<Integer> regions = getRegionsOf(favorite, radiusInMeters);
        return findNotInstalledOrInProgress(regions, installedPackages);
    }
}
