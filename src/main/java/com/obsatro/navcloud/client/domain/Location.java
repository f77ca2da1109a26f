package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Class represents a geographical location; it contains:
 * <ul>
 *     <li>latitude (degrees multiplied by 1E6)</li>
 *     <li>longitude (degrees multiplied by 1E6)</li>
 *     <li>address (optionally)</li>
 * </ul>
 */
@ParametersAreNonnullByDefault
public class Location extends Coordinates {

    @Nullable
    private final String address;

    /**
     * @param latitude  latitude (degrees multiplied by 1E6)
     * @param longitude longitude (degrees multiplied by 1E6)
     * @param address   textual representation of the location or <code>null</code>
     */
    public Location(int latitude, int longitude, @Nullable String address) {
        // Coordinates applies the range checks and throws IllegalArgumentException when they fail.
        super(latitude, longitude);
        this.address = address;
    }

    /**
     * @param latitude  latitude (degrees multiplied by 1E6)
     * @param longitude longitude (degrees multiplied by 1E6)
     */
    public Location(int latitude, int longitude) {
        this(latitude, longitude, null);
    }

    /**
     * @return the address associated with this location. It might return <code>null</code> when no address was provided during the object construction.
     */
    @Nullable
    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass rather than instanceof, so a Location never equals a plain Coordinates.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Compares latitude and longitude.
        if (!super.equals(o)) {
            return false;
        }

        Location location = (Location) o;

        return address != null ? address.equals(location.address) : location.address == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the address to the Coordinates hash, using 0 for null, to match the address check
        // in equals.
        result = 31 * result + (address != null ? address.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes the address, so it may contain personal data; use toPiiSafeString() where the consumer is unknown
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("latitude", getLatitudeE6())
                .add("longitude", getLongitudeE6())
                .add("address", address)
                .toString();
    }


    /**
     * Returns a string representation without the address, to avoid leaking personal data.
     */
    public String toPiiSafeString() {
        // Prints only latitude and longitude under the runtime class name, for example
        // Location{latitude=..., longitude=...}.
        return super.toString();
    }
}
