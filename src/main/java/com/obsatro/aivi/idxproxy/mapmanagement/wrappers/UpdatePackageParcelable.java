/*
 * Parcels an UpdatePackage by writing fifteen fields in a fixed order and reading them back in
 * that order, so InstalledPackageParcelable can carry its update catalog as a typed list. The
 * public copy constructor wraps an existing package for writing. The Parcel constructor, reached
 * through CREATOR, rebuilds one.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.mapupdatelibrary.types.UpdatePackage;

public class UpdatePackageParcelable extends UpdatePackage implements Parcelable {

    public UpdatePackageParcelable(UpdatePackage updatePackage) {
        super(updatePackage);
    }

    /**
     * Reads must match writeToParcel exactly. Ints, strings and the long are taken by position, so
     * a single mismatch shifts every later field. The three booleans come back true for any
     * non-zero int.
     */
    public UpdatePackageParcelable(Parcel in) {
        mProductGroupId = in.readInt();
        mUpdateId = in.readInt();
        mBaselineId = in.readInt();
        mSupplierId = in.readInt();
        mProductId = in.readInt();
        mRegionId = in.readInt();
        mFromVersionId = in.readInt();
        mUpdateDateTime = in.readString();
        mVersionId = in.readInt();
        mVersionName = in.readString();
        mSizeInBytes = in.readLong();
        mAllRegions = in.readInt() != 0;
        mIsPartial = in.readInt() != 0;
        mPackageState = in.readInt();
        mIsForcePartial = in.readInt() != 0;
    }

    public static final Creator<UpdatePackageParcelable> CREATOR = new Creator<UpdatePackageParcelable>() {
        @Override
        public UpdatePackageParcelable createFromParcel(Parcel in) {
            return new UpdatePackageParcelable(in);
        }

        @Override
        public UpdatePackageParcelable[] newArray(int size) {
            return new UpdatePackageParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * mUpdateDateTime and mVersionName go through writeString, which also carries null, so a null
     * value comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mProductGroupId);
        dest.writeInt(mUpdateId);
        dest.writeInt(mBaselineId);
        dest.writeInt(mSupplierId);
        dest.writeInt(mProductId);
        dest.writeInt(mRegionId);
        dest.writeInt(mFromVersionId);
        dest.writeString(mUpdateDateTime);
        dest.writeInt(mVersionId);
        dest.writeString(mVersionName);
        dest.writeLong(mSizeInBytes);
        dest.writeInt(mAllRegions ? 1 : 0);
        dest.writeInt(mIsPartial ? 1 : 0);
        dest.writeInt(mPackageState);
        dest.writeInt(mIsForcePartial ? 1 : 0);
    }
}
