/*
 * Saves a contact marker as a Parcelable ContactBundle that also acts as a MarkerBundle. Because
 * it is a ContactBundle, it is written to and read from a Parcel like one. toGenericPointMarker
 * rebuilds a ContactPointMarker from the stored coordinates, thumbnail, addresses and display
 * name, and attaches this bundle as its contact data.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;

public class ContactPointMarkerBundle extends ContactBundle implements MarkerBundle {

    /**
     * The creator is typed for ContactBundle but builds this subclass, so an unparcelled object
     * can still rebuild a marker.
     */
    public static final Creator<ContactBundle> CREATOR = new Creator<ContactBundle>() {
        @Override
        public ContactBundle createFromParcel(Parcel src) {
            return new ContactPointMarkerBundle(src);
        }

        @Override
        public ContactPointMarkerBundle[] newArray(int i) {
            return new ContactPointMarkerBundle[i];
        }
    };

    public ContactPointMarkerBundle(ContactBundle bundle){
        // The optional fields are unwrapped to null so they can be passed to the base constructor.
        super(bundle.contactId, bundle.addressId, bundle.displayName.orNull(), bundle.thumbnailUri.orNull(), bundle.displayAddress.orNull(), bundle.routeAddress.orNull(), bundle.latitude, bundle.longitude);
    }

    private ContactPointMarkerBundle(Parcel src) {
        super(src);
    }

    @Override
    public GenericPointMarker toGenericPointMarker(MapViewModel mapViewModel, MapFragmentContract.UserActions mapFragmentContractUserActions, MarkerCallback markerCallback) {
        // This always rebuilds a plain ContactPointMarker with the CONTACT type, whatever marker
        // type was saved.
        final ContactPointMarker marker = new ContactPointMarker(new Coordinates(latitude, longitude), mapViewModel, mapFragmentContractUserActions, thumbnailUri.orNull(), markerCallback);
        marker.setAddresses(displayAddress.orNull(), routeAddress.orNull());
        marker.setFavoriteName(displayName.orNull());
        marker.setContactBundle(this);
        return marker;
    }

    @Override
    public Parcelable getParcelable() {
        return this;
    }
}
