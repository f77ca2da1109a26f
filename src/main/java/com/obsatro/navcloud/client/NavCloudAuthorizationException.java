package com.obsatro.navcloud.client;

/**
 * An exception thrown by the NavCloud service in case of authorization error.
 */
public class NavCloudAuthorizationException extends NavCloudCommunicationException {
    private static final long serialVersionUID = 1L;

    /**
     * Without codes, the parent records both the error code and the HTTP response code as -1.
     */
    public NavCloudAuthorizationException(String message) {
        super(message);
    }

    public NavCloudAuthorizationException(String message, int errorCode, int httpResponseCode) {
        super(message, errorCode, httpResponseCode);
    }
}
