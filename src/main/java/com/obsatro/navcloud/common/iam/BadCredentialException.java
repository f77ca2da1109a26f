package com.obsatro.navcloud.common.iam;

/**
 * Exception thrown when user credentials are incorrect.
 *
 */
public class BadCredentialException extends Exception {

    /**
     * Creates the exception.
     * @param message description of the exception
     */
    public BadCredentialException(String message) {
        // Only a message is kept; no cause is chained.
        super(message);
    }

}
