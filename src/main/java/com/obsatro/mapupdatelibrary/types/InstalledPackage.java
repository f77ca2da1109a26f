/*
 * Models a map product installed on the device, together with a catalog of update and removal
 * packages for it, and derives a display state from them. Catalog entries whose versionId is
 * nonzero are treated as updates. Entries with versionId zero are treated as removals and matched
 * against the installed version. getState combines the first update entry, the matching removal
 * entry, the attached UpdateAction and whether this package has a nonzero version. Identity for
 * equals and hashCode rests on five ids only, so versions, names and catalogs do not affect it.
 */
package com.obsatro.mapupdatelibrary.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class InstalledPackage {
    protected int mProductGroupId;
    protected int mBaselineId;
    protected int mSupplierId;
    protected int mProductId;
    protected int mRegionId;
    protected int mVersionId;
    protected String mVersionName;
    protected String mMapDataReleaseDate;
    protected long mSizeInBytes;
    protected int mProductTypeMask;
    protected boolean mAllRegions;
    /**
     * Holds update entries (versionId nonzero) and removal entries (versionId zero) in one list;
     * the getters return this list itself.
     */
    protected ArrayList<UpdatePackage> mUpdateCatalog;
    protected UpdateAction mUpdateAction;
    protected String mPackageName;
    /**
     * Computed by getState on each call; no field stores it.
     */
    public enum PackageState {
        kStateUnknown,
        kUpdateDownloaded,
        kUpdateAvailable,
        kDownloadInProgress,
        kUpToDate,
        kSelectedToRemove,
        kSelectedToInstall,
        kNotInstalled, kPrepareToRemove,
    }

    public InstalledPackage(String packageName, int productGroupId, int productId, int regionId, int baselineId, int supplierId, int versionId,
                            String versionName, String mapDataReleaseDate, long sizeInBytes, int productTypeMask, boolean allRegions,
                            UpdatePackage[] updateCatalog, UpdateAction updateAction) {
        this.mPackageName = packageName;
        this.mProductGroupId = productGroupId;
        this.mProductId = productId;
        this.mRegionId = regionId;
        this.mBaselineId = baselineId;
        this.mSupplierId = supplierId;
        this.mVersionId = versionId;
        this.mVersionName = versionName;
        this.mMapDataReleaseDate = mapDataReleaseDate;
        this.mSizeInBytes = sizeInBytes;
        this.mProductTypeMask = productTypeMask;
        this.mAllRegions = allRegions;
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to let
        // insertUpdatePackage add to it; a null updateCatalog throws NullPointerException here.
        this.mUpdateCatalog = new ArrayList<UpdatePackage>(Arrays.asList(updateCatalog));
        this.mUpdateAction = updateAction;
    }

    public InstalledPackage(InstalledPackage installedPackage) {
        this.mPackageName = installedPackage.getName();
        this.mProductGroupId = installedPackage.getProductGroupId();
        this.mProductId = installedPackage.getProductId();
        this.mRegionId = installedPackage.getRegionId();
        this.mBaselineId = installedPackage.getBaselineId();
        this.mSupplierId = installedPackage.getSupplierId();
        this.mVersionId = installedPackage.getVersionId();
        this.mVersionName = installedPackage.getVersionName();
        this.mMapDataReleaseDate = installedPackage.getMapDataReleaseDate();
        this.mSizeInBytes = installedPackage.getSizeInBytes();
        this.mProductTypeMask = installedPackage.getProductTypeMask();
        this.mAllRegions = installedPackage.isAllRegions();
        // The list is copied, but its UpdatePackage objects, like the UpdateAction, are shared
        // with the source, so a state change on one entry shows in both packages.
        this.mUpdateCatalog = new ArrayList<UpdatePackage>(installedPackage.getUpdateCatalog());
        this.mUpdateAction = installedPackage.getUpdateAction();
    }

    /**
     * Leaves mUpdateCatalog null, so getState, toString and the catalog lookups throw
     * NullPointerException until a subclass fills it.
     */
    protected InstalledPackage() {

    }

    public String getName() {
        return mPackageName;
    }

    /**
     * A missing update or removal entry is read as kPackageStateUnknown, which no branch tests;
     * with both missing, the result is kUpToDate when installed and kStateUnknown otherwise.
     */
    public InstalledPackage.PackageState getState() {
        UpdatePackage updatePackage = this.getUpdatePackage();
        UpdatePackage removalPackage = this.getRemovalPackage();
        UpdateAction updateAction = this.getUpdateAction();
        UpdatePackage.UpdatePackageState updatePackageState = updatePackage == null ?
                UpdatePackage.UpdatePackageState.kPackageStateUnknown
                : updatePackage.getState();
        UpdatePackage.UpdatePackageState removalPackageState = removalPackage == null ?
                UpdatePackage.UpdatePackageState.kPackageStateUnknown
                : removalPackage.getState();
        boolean isActionUpdate = (updateAction != null
                && updateAction.isUpdateOperation());
        boolean isActionDelete = (updateAction != null
                && updateAction.isDeleteOperation());

        // Branches are tested top to bottom and the first match wins. For example, an update
        // action with a fetched update entry gives kUpdateDownloaded at versionId 5 but
        // kSelectedToInstall at versionId 0. With no action, an available update gives
        // kUpdateAvailable at versionId 5 and kNotInstalled at versionId 0.
        return
            isActionUpdate && updatePackageState == UpdatePackage.UpdatePackageState.kPackageStateFetched && this.isInstalled()
                    ? InstalledPackage.PackageState.kUpdateDownloaded
                    : isActionUpdate && updatePackageState == UpdatePackage.UpdatePackageState.kPackageStateFetched
                            ? InstalledPackage.PackageState.kSelectedToInstall
                            : isActionUpdate && updatePackageState == UpdatePackage.UpdatePackageState.kPackageStateFetching
                                    ? InstalledPackage.PackageState.kDownloadInProgress
                                    : isActionDelete && removalPackageState == UpdatePackage.UpdatePackageState.kPackageStateFetched
                                            ? InstalledPackage.PackageState.kSelectedToRemove
                                            : isActionDelete && removalPackageState == UpdatePackage.UpdatePackageState.kPackageStateFetching
                                                    ? InstalledPackage.PackageState.kPrepareToRemove
                                                    : this.isInstalled() && updatePackageState == UpdatePackage.UpdatePackageState.kPackageStateAvailable
                                                            ? InstalledPackage.PackageState.kUpdateAvailable
                                                            : updatePackageState == UpdatePackage.UpdatePackageState.kPackageStateAvailable
                                                                    ? InstalledPackage.PackageState.kNotInstalled
                                                                    : this.isInstalled()
                                                                            ? InstalledPackage.PackageState.kUpToDate
                                                                            : InstalledPackage.PackageState.kStateUnknown;
    }

    public ArrayList<UpdatePackage> getUpdateCatalog() {
        return mUpdateCatalog;
    }

    /**
     * Returns the first catalog entry with a nonzero versionId, so when several exist, catalog
     * order decides which one getState sees; returns null when there is none or the catalog is
     * empty.
     */
    public UpdatePackage getUpdatePackage() {
        Iterator<UpdatePackage> iterator = this.mUpdateCatalog.iterator();

        UpdatePackage up;
        while(iterator.hasNext()) {
            up = iterator.next();
            if(up.getVersionId() != 0) {
                return up;
            }
        }

        return null;
    }

    public UpdatePackage getRemovalPackage() {
        Iterator<UpdatePackage> iterator = this.mUpdateCatalog.iterator();

        UpdatePackage up;
        while(iterator.hasNext()) {
            up = iterator.next();
            // A removal entry must start from the installed version: with mVersionId 7, an entry
            // with versionId 0 and fromVersionId 7 matches, while one with fromVersionId 6 does
            // not.
            if(up.getVersionId() == 0 && up.getFromVersionId() == this.mVersionId) {
                return up;
            }
        }

        return null;
    }

    public UpdatePackage getRemovalPackageForHighestVersion() {
        Iterator<UpdatePackage> iterator = this.mUpdateCatalog.iterator();

        UpdatePackage up;
        while(iterator.hasNext()) {
            up = iterator.next();
            // Takes the first removal entry in catalog order whose fromVersionId is above the
            // installed version; later entries are not compared with each other.
            if(up.getVersionId() == 0 && up.getFromVersionId() > this.mVersionId) {
                return up;
            }
        }

        return null;
    }

    public int getProductId() {
        return mProductId;
    }

    public int getProductGroupId() {
        return mProductGroupId;
    }

    public String getMapDataReleaseDate() {
        return mMapDataReleaseDate;
    }

    public int getProductTypeMask() {
        return mProductTypeMask;
    }

    public int getRegionId() {
        return mRegionId;
    }

    public int getBaselineId() {
        return mBaselineId;
    }

    public int getSupplierId() {
        return mSupplierId;
    }

    public int getVersionId() {
        return mVersionId;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public long getSizeInBytes() {
        return mSizeInBytes;
    }

    public boolean isAllRegions() {
        return mAllRegions;
    }

    /**
     * A versionId of zero marks a product as not installed, which is what getState relies on.
     */
    public boolean isInstalled() {
        return this.getVersionId() != 0;
    }

    public UpdateAction getUpdateAction() {
        return mUpdateAction;
    }

    public void setUpdateAction(UpdateAction updateAction) {
        mUpdateAction = updateAction;
    }

    /**
     * Compares the same five ids as equals, so version ids play no part in matching an update to
     * this package.
     */
    public boolean relatesToUpdatePackage(UpdatePackage anUpdatePackage) {
        return this.mProductGroupId == anUpdatePackage.getProductGroupId() && this.mBaselineId == anUpdatePackage.getBaselineId() && this
                .mSupplierId == anUpdatePackage.getSupplierId() && this.mProductId == anUpdatePackage.getProductId() && this.mRegionId ==
                anUpdatePackage.getRegionId();
    }

    public void insertUpdatePackage(UpdatePackage anUpdatePackage) {
        // Appends without checking for duplicates or calling relatesToUpdatePackage, so callers
        // decide which entries belong here.
        mUpdateCatalog.add(anUpdatePackage);
    }

    public ArrayList<UpdatePackage> getUpdatePackages() {
        // Same list as getUpdateCatalog, not a copy.
        return mUpdateCatalog;
    }

    @Override
    public int hashCode() {
        // Combines the five identity ids with multiplier 31, in the order equals compares them;
        // overflow wraps silently. With all ids zero the result is 31^5 = 28629151.
        int result = 1;
        int result2 = 31 * result + this.mProductGroupId;
        result2 = 31 * result2 + this.mProductId;
        result2 = 31 * result2 + this.mRegionId;
        result2 = 31 * result2 + this.mBaselineId;
        result2 = 31 * result2 + this.mSupplierId;
        return result2;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null) {
            return false;
        } else if(!(obj instanceof InstalledPackage)) {
            return false;
        } else {
            InstalledPackage other = (InstalledPackage)obj;
            return this.mProductGroupId != other.getProductGroupId() ? false :
                    (this.mProductId != other.getProductId() ? false :
                            (this.mRegionId != other.getRegionId() ? false :
                                    (this.mBaselineId != other.getBaselineId() ? false :
                                            this.mSupplierId == other.getSupplierId())));
        }
    }

    @Override
    public String toString() {
        // Calls getState, so printing needs a non-null catalog; the action fields print as null
        // when no UpdateAction is attached.
        return "InstalledPackage:" + mPackageName + "{productGroupId=" + this.mProductGroupId + ";baselineId=" + this.mBaselineId + ";supplierId=" + this.mSupplierId + ";productId=" + this.mProductId +
                ";regionId=" + this.mRegionId + ";mapDataReleaseDate=" + this.mMapDataReleaseDate + ";versionId=" + this.mVersionId + ";versionName=" +
                this.mVersionName + ";size=" + this.mSizeInBytes + ";allRegions=" + this.mAllRegions + ";state=" + this.getState() + ";operation=" +
                (this.mUpdateAction == null ? "null" : "" + this.mUpdateAction.getUpdateOperation()) + ";type=" +
                (this.mUpdateAction == null ? "null" : "" + this.mUpdateAction.getUpdateType()) + ";forcePartial=" +
                (this.mUpdateAction == null ? "null" : "" + this.mUpdateAction.getUpdateForcePartial()) + "}";
    }
}
