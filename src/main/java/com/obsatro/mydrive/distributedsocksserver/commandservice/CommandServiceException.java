package com.obsatro.mydrive.distributedsocksserver.commandservice;

/**
 * Exception thrown by a command service.
 *
 */
public class CommandServiceException extends RuntimeException {

    private static final long serialVersionUID = -7284582690863631737L;

    /**
     * Constructor.
     *
     * @param msg the exception message
     */
    CommandServiceException(String msg) {
        super(msg);
    }
}
