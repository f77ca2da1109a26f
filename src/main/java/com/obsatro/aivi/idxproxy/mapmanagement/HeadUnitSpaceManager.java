package com.obsatro.aivi.idxproxy.mapmanagement;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.List;

/**
 * The free map space reported by the head unit doesn't reflect the space freed / consumed by
 * pending operations. This class contains a method to calculate the free map space taking
 * those operations into account.
 */

public class HeadUnitSpaceManager {
    private final MapUpdateInstalledPackageListManager mPackageListManager;
    private long mFreeSpaceFromHeadUnit;

    public HeadUnitSpaceManager(MapUpdateInstalledPackageListManager packageListManager) {
        mPackageListManager = packageListManager;
    }

    /***
     * to set current free space available from head unit which is published by MapUpdate lib
     * */
    public void setFreeSpaceFromHeadUnit(long freeSpace) {
        this.mFreeSpaceFromHeadUnit = freeSpace;
    }

    /***
     * to get current free space available from head unit which has been set via OnFreeMapSpaceChanged
     * */
    public long getFreeSpaceFromHeadUnit() {
        return mFreeSpaceFromHeadUnit;
    }

    /**
     * the InstalledPackage.getUpdatePackage().getSizeInBytes(); provides us with the update size of
     * the map data, if there is an update available then we reduce it from the  already avaialble
     * free space and if there is a delete operation then we free up the space mentioned by
     * InstalledPackage.getSizeInBytes()
     * **/
    public long calculateFreeSpace() {
        // Example: head unit reports 1000, a pending update of 300, a pending delete of a 200
        // package gives 1000 - 300 + 200 = 900. The result can go negative.
        long freeMapSpace = mFreeSpaceFromHeadUnit;
        List<InstalledPackage> list = mPackageListManager.getInstalledPackages();
        for (InstalledPackage aPackage : list) {
            // Updates are only counted for packages not yet installed and with a known update
            // package. A delete adds back the installed size.
            if (!aPackage.isInstalled() && aPackage.getUpdateAction().isUpdateOperation()
                    && aPackage.getUpdatePackage() != null) {
                freeMapSpace -= aPackage.getUpdatePackage().getSizeInBytes();
            } else if (aPackage.getUpdateAction().isDeleteOperation()) {
                freeMapSpace += aPackage.getSizeInBytes();
            }
        }
        return freeMapSpace;
    }
}
