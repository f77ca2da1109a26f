package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Represents a location by latitude, longitude. Both latitude and longitude are provided in e6
 * format, which means an integer with the latitude value expressed in degrees multiplied by 1E6.
 */
public class Coordinates implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Limits in degrees times 1E6: 90000000 is 90 degrees and 180000000 is 180 degrees. For
     * example, 51.5 degrees is stored as 51500000.
     */
    static final int MAX_LATITUDE = 90000000;
    static final int MAX_LONGITUDE = 180000000;

    private final int latitude;
    private final int longitude;

    public Coordinates(int latitude, int longitude) {
        // Both bounds are strict. A latitude of exactly 90000000 or -90000000 throws
        // IllegalArgumentException, and so does a longitude of ±180000000.
        Preconditions.checkArgument(latitude > (-MAX_LATITUDE) && latitude < MAX_LATITUDE, "Invalid latitude");
        Preconditions.checkArgument(longitude > (-MAX_LONGITUDE) && longitude < MAX_LONGITUDE, "Invalid longitude");

        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns the longitude in e6 format. E6 format is an integer with the longitude value expressed
     * in degrees multiplied by 1E6.
     */
    public int getLongitudeE6() {
        return longitude;
    }

    /**
     * Returns the latitude in e6 format. E6 format is an integer with the latitude value expressed
     * in degrees multiplied by 1E6.
     */
    public int getLatitudeE6() {
        return latitude;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(latitude, longitude);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("latitude", latitude).add("longitude", longitude).toString();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Coordinates) && equals((Coordinates) obj);

    }

    private boolean equals(Coordinates obj) {
        return this == obj || (obj != null &&
                latitude == obj.latitude &&
                longitude == obj.longitude);
    }

}
