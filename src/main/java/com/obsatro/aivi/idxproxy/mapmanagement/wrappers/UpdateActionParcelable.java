/*
 * Parcels an UpdateAction as three ints: operation, type and a force-partial flag written as 1 or
 * 0. The CREATOR reads them back in the same order. Its only constructor takes a Parcel, so
 * instances come only from a parcel.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.mapupdatelibrary.types.UpdateAction;

public class UpdateActionParcelable extends UpdateAction implements Parcelable {

    /**
     * Any non-zero flag value reads back as true.
     */
    protected UpdateActionParcelable(Parcel in) {
        mUpdateOperation = in.readInt();
        mUpdateType = in.readInt();
        mUpdateForcePartial = in.readInt() != 0;
    }

    public static final Creator<UpdateActionParcelable> CREATOR = new Creator<UpdateActionParcelable>() {
        @Override
        public UpdateActionParcelable createFromParcel(Parcel in) {
            return new UpdateActionParcelable(in);
        }

        @Override
        public UpdateActionParcelable[] newArray(int size) {
            return new UpdateActionParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mUpdateOperation);
        dest.writeInt(mUpdateType);
        dest.writeInt(mUpdateForcePartial ? 1 : 0);
    }
}
