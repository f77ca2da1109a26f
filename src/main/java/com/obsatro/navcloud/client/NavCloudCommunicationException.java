package com.obsatro.navcloud.client;

/**
 * Exception being thrown when the NavCloud service experiences a communication error.
 */
public class NavCloudCommunicationException extends NavCloudException {
    private static final long serialVersionUID = 1L;
    /**
     * The value -1 in either code means the code is not known.
     */
    private final int errorCode;
    private final int httpResponseCode;

    public NavCloudCommunicationException(String message) {
        this(message, -1, -1);
    }

    /* package */NavCloudCommunicationException(String message, int httpResponseCode) {
        this(message, -1, httpResponseCode);
    }

    /* package */NavCloudCommunicationException(String message, int errorCode, int httpResponseCode) {
        // Both codes end up in the message, e.g. "Unexpected conflict. ResponseCode = 409.
        // ErrorCode = 12".
        super(message + ". ResponseCode = " + httpResponseCode + ". ErrorCode = " + errorCode);
        this.errorCode = errorCode;
        this.httpResponseCode = httpResponseCode;
    }

    /**
     * Attaches {@code cause} to an exception created without one and returns that exception, so it can be thrown in a single expression.
     */
    public static <T extends Throwable> T withCause(T navCloudException, Throwable cause) {
        navCloudException.initCause(cause);
        return navCloudException;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }
}
