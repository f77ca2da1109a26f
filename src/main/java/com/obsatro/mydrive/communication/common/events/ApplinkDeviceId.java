/*
 * Event carrying a device id string. The one-argument constructor marks it set, and the empty
 * constructor marks it unset with a null id.
 */
package com.obsatro.mydrive.communication.common.events;

public class ApplinkDeviceId extends ApplinkBaseEvent  {

    private final String mDeviceId;

    public ApplinkDeviceId(String deviceId) {
        super(true);
        mDeviceId = deviceId;
    }

    public ApplinkDeviceId() {
        super(false);
        mDeviceId = null;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
