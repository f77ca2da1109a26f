package com.obsatro.mydrive.authentication.model;

/**
 * Exception that will be thrown when the TT server returned an error response.
 */
public class TTServicesServerErrorException extends Exception {
    private static final long serialVersionUID = 1222651670L;

    /**
     * The login screen maps this exception to its server error code.
     */
    public TTServicesServerErrorException(String error) {
        super(error);
    }
}
