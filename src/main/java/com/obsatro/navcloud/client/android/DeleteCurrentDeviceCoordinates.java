package com.obsatro.navcloud.client.android;

/**
 * Event: the current coordinates of this device are to be deleted from the cloud.
 */
public final class DeleteCurrentDeviceCoordinates {
    public static final DeleteCurrentDeviceCoordinates INSTANCE = new DeleteCurrentDeviceCoordinates();

    private DeleteCurrentDeviceCoordinates() {

    }
}
