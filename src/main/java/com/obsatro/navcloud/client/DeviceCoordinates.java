package com.obsatro.navcloud.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.domain.Coordinates;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Defines a tuple of latitudes, longitudes and precisions for a device.
 * <p/>
 * The DeviceCoordinates contains a {@link Device}, this is to correlate this coordinates-set to their corresponding device.
 */
@ParametersAreNonnullByDefault
public class DeviceCoordinates {
    private final Device device;
    private final Coordinates coordinates;

    /**
     * @param device      Device to which this coordinates belongs.
     * @param coordinates the coordinates for the device
     */
    public DeviceCoordinates(final Device device, final Coordinates coordinates) {
        // Both device and coordinates are required. A null for either throws NullPointerException.
        this.device = Preconditions.checkNotNull(device);
        this.coordinates = Preconditions.checkNotNull(coordinates);
    }

    /**
     * @return the Device correlating with the coordinates.
     */
    public Device getDevice() {
        return device;
    }

    /**
     * @return the coordinates for the device.
     */
    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * Device equality includes lastModified and attributes. A device with a newer modification
     * time therefore forms a distinct entry in a set of DeviceCoordinates.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(device, coordinates);
    }

    public boolean equals(@Nullable final DeviceCoordinates other) {
        return other == this
               || other != null
                  && Objects.equal(device, other.device)
                  && Objects.equal(coordinates, other.coordinates);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof DeviceCoordinates && equals((DeviceCoordinates)obj);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("device", device)
            .add("coordinates", coordinates)
            .toString();
    }
}
