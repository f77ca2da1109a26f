package com.obsatro.navcloud.client;

/**
 * Exception for issues related to user authentication.
 */
public class CredentialException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor, so every instance carries both a message and an underlying cause.
     */
    public CredentialException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
