package com.obsatro.navcloud.client;

/**
 * An exception thrown by the NavCloud service in case of device not registered error.
 */
public class NavCloudDeviceNotRegisteredException extends NavCloudCommunicationException {
    private static final long serialVersionUID = 1L;

    /**
     * Both the error code and the HTTP response code are recorded as -1.
     */
    public NavCloudDeviceNotRegisteredException(String message) {
        super(message);
    }
}
