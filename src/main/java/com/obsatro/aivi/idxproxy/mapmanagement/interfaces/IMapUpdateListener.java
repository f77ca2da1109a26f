/*
 * Callback set for observers added through IMapUpdateManager.register and removed with unregister.
 * Space values arrive as longs and progress as an int percentage.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.interfaces;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.List;

public interface IMapUpdateListener {
    void onProgress(InstalledPackage installedPackage, int percentage);
    void onMapMetaDataChangeReceived();
    void onUsedMapSpaceChanged(long usedSpace);
    void onFreeMapSpaceChanged(long freeSpace);
    void onTempMapSpaceChanged(long tempSpace);
    void onInstalledPackagesReceived(List<InstalledPackage> packages);
    void onNetworkErrorDuringDownload();
}
