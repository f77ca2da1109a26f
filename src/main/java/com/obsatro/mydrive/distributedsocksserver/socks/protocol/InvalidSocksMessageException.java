package com.obsatro.mydrive.distributedsocksserver.socks.protocol;

/**
 * This exception indicates the message parsed was not a valid socks message.
 *
 */
public class InvalidSocksMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Raised for malformed content; input that is merely too short raises the
     * IncompleteSocksMessageException subclass instead.
     */
    public InvalidSocksMessageException(String message) {
        super(message);
    }

    public InvalidSocksMessageException() {
        super();
    }
}
