package com.obsatro.mydrive.connections.connection.http;

/**
 * Http status codes known to the back-end tasks.
 */
public enum HttpStatusCode {
    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    CONFLICT(409),
    GONE(410),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503),
    UNKNOWN(-1);

    private final int mCode;

    HttpStatusCode(final int code) {
        mCode = code;
    }

    /**
     * @param code numeric http status code
     * @return the matching status code, {@link #UNKNOWN} when the code is not known
     */
    public static HttpStatusCode of(final int code) {
        for (final HttpStatusCode value : values()) {
            if (value.mCode == code) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
