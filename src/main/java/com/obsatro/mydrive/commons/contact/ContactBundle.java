/*
 * Carries a chosen contact together with one of its addresses, as ids, optional texts, a thumbnail
 * uri and coordinates, between Android components as an immutable Parcelable. Null arguments
 * become absent Optionals, absent values are written as null strings, and reading turns them back
 * into absent values. The parcel layout is a fixed sequence that the Parcel constructor and
 * writeToParcel must both follow.
 */
package com.obsatro.mydrive.commons.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;

/**
 * A bundle containing contact and address information.
 */
public class ContactBundle implements Parcelable {

    public static final String BUNDLE_KEY = "BUNDLE-CONTACT-KEY";
    public static final String NKW_ADDRESS_BUNDLE_KEY = "NKW-ADDRESS-BUNDLE-KEY";
    public final long contactId;
    public final long addressId;
    public final Optional<String> displayName;
    public final Optional<Uri> thumbnailUri;
    public final Optional<String> displayAddress;
    public final Optional<String> routeAddress;
    public final double latitude;
    public final double longitude;

    public ContactBundle(long contactId, long addressId, String displayName, Uri thumbnailUri,
        String displayAddress, String routeAddress) {
        // Without coordinates, latitude and longitude default to 0.0.
        this(contactId, addressId, displayName, thumbnailUri, displayAddress, routeAddress, 0d, 0d);
    }

    public ContactBundle(long contactId, long addressId, String displayName, Uri thumbnailUri,
        String displayAddress, String routeAddress,
        double latitude, double longitude) {
        this.contactId = contactId;
        this.addressId = addressId;
        this.displayName = Optional.fromNullable(displayName);
        this.thumbnailUri = Optional.fromNullable(thumbnailUri);
        this.displayAddress = Optional.fromNullable(displayAddress);
        this.routeAddress = Optional.fromNullable(routeAddress);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads in writeToParcel's order, which differs from the field declarations: ids, name,
     * display address, route address, latitude, longitude, and the thumbnail last.
     */
    protected ContactBundle(Parcel in) {
        contactId = in.readLong();
        addressId = in.readLong();
        displayName = Optional.fromNullable(in.readString());
        displayAddress = Optional.fromNullable(in.readString());
        routeAddress = Optional.fromNullable(in.readString());
        latitude = in.readDouble();
        longitude = in.readDouble();
        final String thumbnailString = in.readString();
        // A null string means the thumbnail was absent when written; otherwise it is parsed back
        // into a Uri from its string form.
        if (thumbnailString == null) {
            thumbnailUri = Optional.absent();
        } else {
            thumbnailUri = Optional.of(Uri.parse(thumbnailString));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(contactId);
        dest.writeLong(addressId);
        // orNull writes absent values as null, which the reading side turns back into absent
        // through fromNullable.
        dest.writeString(displayName.orNull());
        dest.writeString(displayAddress.orNull());
        dest.writeString(routeAddress.orNull());
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The thumbnail goes last, after the two doubles, matching where the Parcel constructor
        // reads it.
        if (thumbnailUri.isPresent()) {
            dest.writeString(thumbnailUri.get().toString());
        } else {
            dest.writeString(null);
        }
    }

    public static final Parcelable.Creator<ContactBundle> CREATOR = new Parcelable.Creator<ContactBundle>() {
        @Override
        public ContactBundle createFromParcel(Parcel in) {
            return new ContactBundle(in);
        }

        @Override
        public ContactBundle[] newArray(int size) {
            return new ContactBundle[size];
        }
    };

    @Override
    public String toString() {
        // Optional fields print in Optional's own form, such as Optional.absent(), rather than as
        // raw values.
        return "ContactBundle{" +
                "contactId=" + contactId +
                ", addressId=" + addressId +
                ", displayName=" + displayName +
                ", thumbnailUri=" + thumbnailUri +
                ", displayAddress=" + displayAddress +
                ", routeAddress=" + routeAddress +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
