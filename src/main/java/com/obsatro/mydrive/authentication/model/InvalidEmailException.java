package com.obsatro.mydrive.authentication.model;

/**
 * Exception that will be thrown when the entered email is not valid
 */
public class InvalidEmailException extends Exception {
    private static final long serialVersionUID = 1122651650L;

    /**
     * The message is the email text that failed validation.
     */
    public InvalidEmailException(String incorrectEmailEntered) {
        super(incorrectEmailEntered);
    }
}
