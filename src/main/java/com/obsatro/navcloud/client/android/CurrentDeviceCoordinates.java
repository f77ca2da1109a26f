package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.domain.Coordinates;

import javax.annotation.Nullable;

/**
 * Event: the current coordinates of this device (null when unknown), posted sticky on the cloud event bus.
 */
public final class CurrentDeviceCoordinates {

    @Nullable
    private final Coordinates coordinates;

    public CurrentDeviceCoordinates(@Nullable final Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    @Nullable
    public Coordinates getCoordinates() {
        return coordinates;
    }
}
