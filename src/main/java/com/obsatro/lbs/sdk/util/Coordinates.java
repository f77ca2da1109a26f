/*
 * Mutable latitude/longitude pair in degrees that travels through Java serialization and Android
 * parcels and can be parsed from "lat,lon" text. equals and hashCode both work on the exact bit
 * patterns of the two doubles, so they agree with each other, though changing a field changes the
 * hash.
 */
package com.obsatro.lbs.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A WGS84 position in degrees.
 */
public class Coordinates implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;

    public Coordinates() {
    }

    public Coordinates(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Coordinates(final Coordinates other) {
        this(other.latitude, other.longitude);
    }

    /**
     * @param latLon "latitude,longitude"
     * @throws NumberFormatException when the text is no such pair
     */
    public static Coordinates from(final String latLon) {
        // Splits at the first comma; e.g. " 52.37, 4.89" gives 52.37 and 4.89 after trimming,
        // while a second comma stays in the longitude text and makes parseDouble fail.
        final int comma = latLon.indexOf(',');
        if (comma < 0) {
            throw new NumberFormatException("not a lat,lon pair: " + latLon);
        }
        return new Coordinates(Double.parseDouble(latLon.substring(0, comma).trim()),
                Double.parseDouble(latLon.substring(comma + 1).trim()));
    }

    public double getLat() {
        return latitude;
    }

    public double getLon() {
        return longitude;
    }

    public void setLat(final double latitude) {
        this.latitude = latitude;
    }

    public void setLon(final double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coordinates)) {
            return false;
        }
        final Coordinates other = (Coordinates) o;
        // Double.compare counts NaN as equal to itself and 0.0 as different from -0.0, matching
        // the bit-based hashCode.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        final long lat = Double.doubleToLongBits(latitude);
        final long lon = Double.doubleToLongBits(longitude);
        // Each 64-bit pattern is folded to 32 bits by xor of its halves, then the two are combined
        // with factor 31.
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lon ^ (lon >>> 32));
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Latitude first, then longitude; createFromParcel reads them back in the same order.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {
        @Override
        public Coordinates createFromParcel(final Parcel in) {
            // Arguments are evaluated left to right, so the first read fills latitude.
            return new Coordinates(in.readDouble(), in.readDouble());
        }

        @Override
        public Coordinates[] newArray(final int size) {
            return new Coordinates[size];
        }
    };
}
