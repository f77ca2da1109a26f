/*
 * Describes one downloadable package for a map product: either an update to a new versionId or,
 * with versionId zero, a removal of the version in fromVersionId. Its fetch state is kept as an
 * int ordinal of UpdatePackageState and turned back into the enum by getState. Download progress
 * is a separate mutable percentage. Equality uses the same five identity ids as InstalledPackage,
 * ignoring version and update ids.
 */
package com.obsatro.mapupdatelibrary.types;

public class UpdatePackage {
    protected int mProductGroupId;
    protected int mUpdateId;
    protected int mBaselineId;
    protected int mSupplierId;
    protected int mProductId;
    protected int mRegionId;
    protected int mFromVersionId;
    protected String mUpdateDateTime;
    protected int mVersionId;
    protected String mVersionName;
    protected long mSizeInBytes;
    protected boolean mAllRegions;
    protected boolean mIsPartial;
    protected boolean mIsForcePartial;
    /**
     * No constructor sets it, so it starts at 0 and changes only through setDownloadPercentage.
     */
    protected int mDownloadPercentage;
    /**
     * Ordinal of UpdatePackageState; getState indexes the enum with it.
     */
    protected int mPackageState;

    /**
     * Parameter order differs from field order, with updateId first and productGroupId second;
     * packageState must be 0 to 3, or getState later throws.
     */
    public UpdatePackage(int updateId, int productGroupId, int baselineId, int supplierId, int productId, int regionId, int fromVersionId, String updateDateTime, int versionId, String versionName, long sizeInBytes, boolean allRegions, boolean isPartial, boolean isForcePartial, int packageState) {
        this.mProductGroupId = productGroupId;
        this.mUpdateId = updateId;
        this.mBaselineId = baselineId;
        this.mSupplierId = supplierId;
        this.mProductId = productId;
        this.mRegionId = regionId;
        this.mFromVersionId = fromVersionId;
        this.mUpdateDateTime = updateDateTime;
        this.mVersionId = versionId;
        this.mVersionName = versionName;
        this.mSizeInBytes = sizeInBytes;
        this.mAllRegions = allRegions;
        this.mIsPartial = isPartial;
        this.mIsForcePartial = isForcePartial;
        this.mPackageState = packageState;
    }

    /**
     * Copies every field except mDownloadPercentage, so the copy starts with 0 progress.
     */
    protected UpdatePackage(UpdatePackage updatePackage) {
        this.mProductGroupId = updatePackage.getProductGroupId();
        this.mUpdateId = updatePackage.getUpdateId();
        this.mBaselineId = updatePackage.getBaselineId();
        this.mSupplierId = updatePackage.getSupplierId();
        this.mProductId = updatePackage.getProductId();
        this.mRegionId = updatePackage.getRegionId();
        this.mFromVersionId = updatePackage.getFromVersionId();
        this.mUpdateDateTime = updatePackage.getUpdateDateTime();
        this.mVersionId = updatePackage.getVersionId();
        this.mVersionName = updatePackage.getVersionName();
        this.mSizeInBytes = updatePackage.getSizeInBytes();
        this.mAllRegions = updatePackage.isAllRegions();
        this.mIsPartial = updatePackage.isPartial();
        this.mIsForcePartial = updatePackage.isForcePartial();
        this.mPackageState = updatePackage.getPackageState();
    }

    /**
     * Leaves every field at its default; packageState 0 reads back as kPackageStateAvailable.
     */
    protected UpdatePackage() {
    }

    public boolean isAllRegions() {
        return mAllRegions;
    }

    public long getSizeInBytes() {
        return mSizeInBytes;
    }

    public int getProductGroupId() {
        return mProductGroupId;
    }

    public int getProductId() {
        return mProductId;
    }

    public int getRegionId() {
        return mRegionId;
    }

    public int getUpdateId() {
        return mUpdateId;
    }

    public int getVersionId() {
        return mVersionId;
    }

    public int getFromVersionId() {
        return mFromVersionId;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getUpdateDateTime() {
        return mUpdateDateTime;
    }

    public int getBaselineId() {
        return mBaselineId;
    }

    public int getSupplierId() {
        return mSupplierId;
    }

    public UpdatePackage.UpdatePackageState getState() {
        // Throws ArrayIndexOutOfBoundsException for a stored value outside 0..3; for example, 1
        // gives kPackageStateFetched and 3 gives kPackageStateFetching.
        return UpdatePackage.UpdatePackageState.values()[this.mPackageState];
    }

    public int getPackageState() {
        return this.mPackageState;
    }

    public void setPackageState(UpdatePackage.UpdatePackageState packageState) {
        // Stores the ordinal, which keeps mPackageState within the range getState accepts.
        this.mPackageState = packageState.ordinal();
    }

    public int getDownloadPercentage() {
        return this.mDownloadPercentage;
    }

    public void setDownloadPercentage(int downloadPercentage) {
        this.mDownloadPercentage = downloadPercentage;
    }

    public boolean isPartial() {
        return this.mIsPartial;
    }

    public boolean isForcePartial() {
        return this.mIsForcePartial;
    }

    @Override
    public String toString() {
        // The state prints as its raw int, and productGroupId and the download percentage are left
        // out.
        return "UpdatePackage:{updateId=" + this.mUpdateId + ";baselineId=" + this.mBaselineId + ";supplierId=" + this.mSupplierId +
                ";productId=" + this.mProductId + ";regionId=" + this.mRegionId + ";fromVersionId=" + this.mFromVersionId + ";updateDateTime=" +
                this.mUpdateDateTime + ";versionId=" + this.mVersionId + ";versionName=" + this.mVersionName + ";size=" + this.mSizeInBytes +
                ";allRegions=" + this.mAllRegions + ";isPartial=" + this.mIsPartial + ";isForcePartial=" + this.mIsForcePartial +
                ";state=" + this.mPackageState + "}";
    }

    @Override
    public int hashCode() {
        // Same scheme and field order as InstalledPackage.hashCode, yet an InstalledPackage and an
        // UpdatePackage never compare equal, since each equals checks its own type.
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
        } else if(!(obj instanceof UpdatePackage)) {
            return false;
        } else {
            UpdatePackage other = (UpdatePackage)obj;
            // Update id, version ids, dates and state are ignored, so an update entry and a
            // removal entry for the same product and region compare equal.
            return this.mProductGroupId != other.getProductGroupId() ? false :
                    (this.mProductId != other.getProductId() ? false :
                            (this.mRegionId != other.getRegionId() ? false :
                                    (this.mBaselineId != other.getBaselineId() ? false :
                                            this.mSupplierId == other.getSupplierId())));
        }
    }

    /**
     * Constant order fixes the int codes (Available 0, Fetched 1, Unknown 2, Fetching 3);
     * reordering the constants changes the meaning of every stored mPackageState.
     */
    public static enum UpdatePackageState {
        kPackageStateAvailable,
        kPackageStateFetched,
        kPackageStateUnknown,
        kPackageStateFetching
    }
}
