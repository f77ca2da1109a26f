package com.obsatro.mydrive.authentication.model;

/**
 * {@link Exception}s thrown by the authentication manager.
 */
public class AuthenticationTokenException extends Exception {

    private static final long serialVersionUID = 1123456987L;

    /**
     * The cause is kept so the underlying failure shows in stack traces.
     */
    public AuthenticationTokenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
