package com.obsatro.mydrive.authentication.model;

/**
 * Exception that will be thrown when user credentials are not valid
 */
public class InvalidCredentialsException extends Exception {
    private static final long serialVersionUID = 1684321650L;

    /**
     * The message holds the login value that was rejected.
     */
    public InvalidCredentialsException(String invalidLogin) {
        super(invalidLogin);
    }
}
