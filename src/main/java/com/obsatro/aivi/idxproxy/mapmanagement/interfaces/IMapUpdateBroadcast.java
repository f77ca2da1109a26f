/*
 * Outbound notifications for package progress, metadata changes, used, free and temp space as
 * longs, the package list and download network errors. Each method has a counterpart in
 * IMapUpdateListener with the same parameters.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.interfaces;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.List;

public interface IMapUpdateBroadcast {
    void broadcastProgress(InstalledPackage installedPackage, int progress);
    void broadcastMapMetaDataChange();
    void broadcastUsedMapSpaceChanged(long usedSpace);
    void broadcastFreeMapSpaceChanged(long freeSpace);
    void broadcastTempMapSpaceChanged(long tempSpace);
    void broadcastInstalledPackages(List<InstalledPackage> packages );
    void broadcastNetworkErrorDuringDownload();
}
