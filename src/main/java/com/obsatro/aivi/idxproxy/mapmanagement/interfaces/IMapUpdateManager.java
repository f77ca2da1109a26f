/*
 * Control surface for map updates. It covers listener registration, metadata fetching, package
 * queries, retry or cancel of stashed requests, per-package cancel and restore, space figures as
 * longs, update counts as ints, and stop.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.interfaces;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.List;

public interface IMapUpdateManager {
    void fetchMapMetaDataFolder();
    void register(IMapUpdateListener listener);
    void unregister(IMapUpdateListener listener);
    List<InstalledPackage> getInstalledPackages();
    void retryAllStashedMapRequests();
    void cancelAllStashedMapRequests();
    void cancelMapUpdate(InstalledPackage selectedPackage);
    void restore(InstalledPackage selectedPackage);
    long getUsedMapSpace();
    long getFreeMapSpace();
    long getFreeHeadUnitSpace();
    int getAvailableUpdatesCount();
    int getDownloadedUpdatesCount();
    void stop();
}
