/*
 * Saves a plain map marker's coordinates, MarkerType, display and route addresses and favorite
 * name as a Parcelable. It can be stored and later turned back into a GenericPointMarker with the
 * same values. writeToParcel and the Parcel constructor must read and write the fields in the same
 * order.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;

public class GenericPointMarkerBundle implements Parcelable, MarkerBundle {
    public static final Creator<GenericPointMarkerBundle> CREATOR = new Creator<GenericPointMarkerBundle>() {
        @Override
        public GenericPointMarkerBundle createFromParcel(Parcel src) {
            return new GenericPointMarkerBundle(src);
        }

        @Override
        public GenericPointMarkerBundle[] newArray(int i) {
            return new GenericPointMarkerBundle[i];
        }
    };
    private final double mLatitude;
    private final double mLongitude;
    private final MarkerType mMarkerType;
    private final String mAddress;
    private final String mRouteAddress;
    private final String mFavoriteName;

    public GenericPointMarkerBundle(Coordinates coordinates, MarkerType markerType,
                                    @Nullable String address, @Nullable String routeAddress, @Nullable String favoriteName) {
        // coordinates must not be null; the three strings may be null.
        mLatitude = coordinates.latitude;
        mLongitude = coordinates.longitude;
        mMarkerType = markerType;
        mAddress = address;
        mRouteAddress = routeAddress;
        mFavoriteName = favoriteName;
    }

    private GenericPointMarkerBundle(Parcel src) {
        mLatitude = src.readDouble();
        mLongitude = src.readDouble();
        // The type is stored by enum name, so renaming a MarkerType constant makes valueOf throw
        // for parcels written earlier.
        mMarkerType = MarkerType.valueOf(src.readString());
        // Parcel.readString returns null for a null written by writeString, so nullable fields
        // come back as null.
        mAddress = src.readString();
        mRouteAddress = src.readString();
        mFavoriteName = src.readString();
    }

    @Override
    public GenericPointMarker toGenericPointMarker(MapViewModel mapViewModel, MapFragmentContract.UserActions mapFragmentContractUserActions, MarkerCallback markerCallback) {
        final GenericPointMarker marker;
        marker = new GenericPointMarker(new Coordinates(mLatitude, mLongitude), mapViewModel,
                mapFragmentContractUserActions, mMarkerType, markerCallback);
        marker.setAddresses(mAddress, mRouteAddress);

        marker.setFavoriteName(mFavoriteName);

        marker.stopKeepingBalloonOpen();

        return marker;
    }


    @Override
    public Parcelable getParcelable() {
        return this;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor: latitude,
        // longitude, type, address, route address, favorite name.
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mMarkerType.name());
        dest.writeString(mAddress);
        dest.writeString(mRouteAddress);
        dest.writeString(mFavoriteName);
    }
}
