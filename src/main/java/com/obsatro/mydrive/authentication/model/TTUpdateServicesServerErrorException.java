package com.obsatro.mydrive.authentication.model;

/**
 * Exception that will be thrown when the TT server is being updated.
 */

public class TTUpdateServicesServerErrorException extends Exception {
    private static final long serialVersionUID = 42552351270L;

    /**
     * Not a subclass of TTServicesServerErrorException, so the login screen reports it separately.
     */
    public TTUpdateServicesServerErrorException(String error) {
        super(error);
    }
}
