package com.obsatro.navcloud.client;

/**
 * An exception thrown by the NavCloud service in case of connection error.
 */
public class NavCloudConnectionException extends NavCloudCommunicationException {
    private static final long serialVersionUID = 1L;

    /**
     * Both the error code and the HTTP response code are -1.
     */
    public NavCloudConnectionException(String message) {
        super(message);
    }

    /* package */NavCloudConnectionException(String message, int httpResponseCode) {
        // The error code is -1; only the HTTP response code is known.
        super(message, httpResponseCode);
    }

    /* package */NavCloudConnectionException(String message, int errorCode, int httpResponseCode) {
        super(message, errorCode, httpResponseCode);
    }
}
