package com.obsatro.mydrive.distributedsocksserver.socks.protocol;

/**
 * This exception indicates the message parsed did not have all of the required message fields to determine if it was
 * valid or not.
 *
 */
public class IncompleteSocksMessageException extends InvalidSocksMessageException {

    private static final long serialVersionUID = 1L;

    /**
     * Subclass of InvalidSocksMessageException, so a catch that must tell the two apart has to
     * catch this type first.
     */
    public IncompleteSocksMessageException(String message) {
        super(message);
    }

    public IncompleteSocksMessageException() {
        super();
    }
}
