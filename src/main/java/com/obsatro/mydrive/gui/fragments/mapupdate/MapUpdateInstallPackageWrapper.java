package com.obsatro.mydrive.gui.fragments.mapupdate;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import nl.sylevia.commons.logging.Log;

@Log(tag = "MapUpdateInstallPackageWrapper")
public class MapUpdateInstallPackageWrapper {

    // the wrapped package, contains all related info and details
    private InstalledPackage mInstalledPackage = null;

    // download percentage
    private int mDownloadPercentage = 0;

    /**
     * constructor, take the installed package and set the download percentage from its update package
     *
     * @param aInstalledPackage the package to wrap
     */
    public MapUpdateInstallPackageWrapper(final InstalledPackage aInstalledPackage) {
        mInstalledPackage = aInstalledPackage;
        // A null package, or one with no update package, leaves the percentage at 0.
        if (mInstalledPackage != null &&
                mInstalledPackage.getUpdatePackage() != null) {
            setDownloadPercentage(mInstalledPackage.getUpdatePackage().getDownloadPercentage());
        }
    }

    // getter, download percentage
    public int getDownloadPercentage() {
        return mDownloadPercentage;
    }

    // setter, download percentage
    public void setDownloadPercentage(final int downloadPercentage) {
        mDownloadPercentage = downloadPercentage;
    }

    // setter, installed package
    public void setInstalledPackage(final InstalledPackage aInstalledPackage) {
        // This does not refresh the download percentage from the new package.
        mInstalledPackage = aInstalledPackage;
    }

    // getter, installed package
    public InstalledPackage getInstalledPackage() {
        return mInstalledPackage;
    }

    // hash code
    @Override
    public int hashCode() {
        // Only the wrapped package feeds the hash, to match equals. The download percentage is
        // left out, so changing it does not change the hash.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mInstalledPackage == null) ? 0 : mInstalledPackage.hashCode());
        return result;
    }

    // equals
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MapUpdateInstallPackageWrapper other = (MapUpdateInstallPackageWrapper) obj;
        // Two wrappers that both hold null are equal. The download percentage is never compared.
        if (mInstalledPackage == null) {
            if (other.getInstalledPackage() != null) {
                return false;
            }
        } else if (!mInstalledPackage.equals(other.getInstalledPackage())) {
            return false;
        }
        return true;
    }

}
