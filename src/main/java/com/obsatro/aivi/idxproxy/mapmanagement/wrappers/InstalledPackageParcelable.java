/*
 * Lets an InstalledPackage travel in an Android Parcel by writing its fields in a fixed order and
 * reading them back in that same order. Each update catalog entry is wrapped as
 * UpdatePackageParcelable for writing and comes back as that type. The update action is flattened
 * to three ints. writeToParcel and the Parcel constructor must stay in step: a field added,
 * removed or moved in one must change the same way in the other.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdateAction;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import java.util.ArrayList;

public class InstalledPackageParcelable extends InstalledPackage implements Parcelable {

    /**
     * Booleans travel as ints, 1 for true, and any non-zero value reads back as true.
     */
    protected InstalledPackageParcelable(Parcel in) {
        mPackageName = in.readString();
        mProductGroupId = in.readInt();
        mProductId = in.readInt();
        mRegionId = in.readInt();
        mBaselineId = in.readInt();
        mSupplierId = in.readInt();
        mVersionId = in.readInt();
        mVersionName = in.readString();
        mMapDataReleaseDate = in.readString();
        mSizeInBytes = in.readLong();
        mProductTypeMask = in.readInt();
        mAllRegions = in.readInt() != 0;
        mUpdateCatalog = new ArrayList<>();
        // readTypedList needs a list of the concrete parcelable type, so entries are read into a
        // temporary list and then copied into the catalog.
        ArrayList<UpdatePackageParcelable> placeholder = new ArrayList<>();
        in.readTypedList(placeholder, UpdatePackageParcelable.CREATOR);
        for (UpdatePackageParcelable p : placeholder) {
            mUpdateCatalog.add(p);
        }
        // Java evaluates the arguments left to right, so the three reads take the operation, the
        // type and the force-partial flag in the order writeToParcel wrote them.
        mUpdateAction = new UpdateAction(in.readInt(), in.readInt(), in.readInt() != 0);
    }

    /**
     * Builds the object from an existing package through the base class constructor so that it can
     * then be written to a parcel.
     */
    public InstalledPackageParcelable(InstalledPackage installedPackage) {
        super(installedPackage);
    }

    public static final Creator<InstalledPackageParcelable> CREATOR = new Creator<InstalledPackageParcelable>() {
        @Override
        public InstalledPackageParcelable createFromParcel(Parcel in) {
            return new InstalledPackageParcelable(in);
        }

        @Override
        public InstalledPackageParcelable[] newArray(int size) {
            return new InstalledPackageParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeInt(mProductGroupId);
        dest.writeInt(mProductId);
        dest.writeInt(mRegionId);
        dest.writeInt(mBaselineId);
        dest.writeInt(mSupplierId);
        dest.writeInt(mVersionId);
        dest.writeString(mVersionName);
        dest.writeString(mMapDataReleaseDate);
        dest.writeLong(mSizeInBytes);
        dest.writeInt(mProductTypeMask);
        dest.writeInt(mAllRegions ? 1 : 0);
        // Catalog entries are wrapped so that the list element type is Parcelable, as
        // writeTypedList requires. A null catalog or a null update action would throw here.
        ArrayList<UpdatePackageParcelable> placeholder = new ArrayList<>();
        for (UpdatePackage updatePackage : mUpdateCatalog) {
            UpdatePackageParcelable p = new UpdatePackageParcelable(updatePackage);
            placeholder.add(p);
        }
        dest.writeTypedList(placeholder);
        dest.writeInt(mUpdateAction.getUpdateOperation());
        dest.writeInt(mUpdateAction.getUpdateType());
        dest.writeInt(mUpdateAction.getUpdateForcePartial() ? 1 : 0);
    }
}
