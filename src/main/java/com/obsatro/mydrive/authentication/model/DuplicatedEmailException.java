package com.obsatro.mydrive.authentication.model;

/**
 * Exception that will be thrown when the user tries to create an account with an email login that
 * already exist.
 */
public class DuplicatedEmailException extends Exception {
    private static final long serialVersionUID = 1122651600L;

    /**
     * The message is the email address that is already taken.
     */
    public DuplicatedEmailException(String emailTaken) {
        super(emailTaken);
    }
}
