/*
 * Checked exception for failed frame encoding or decoding; both constructors use one fixed
 * message, the no-argument one with a null cause.
 */
package com.obsatro.navcloud.client.security;

/**
 * Exception thrown when encoding/decoding of data fails.
 */
public class NavCloudFrameEncodingException extends Exception {

    static final long serialVersionUID = 1L;

    public NavCloudFrameEncodingException() {
        this(null);
    }

    public NavCloudFrameEncodingException(final Throwable cause) {
        super("Unable to encode/decode data.", cause);
    }

}
