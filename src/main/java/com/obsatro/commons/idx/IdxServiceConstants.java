package com.obsatro.commons.idx;

/**
 * Used for defining constants for the idx service, such as the port.
 */
public final class IdxServiceConstants {

    /** Idx server port. */
    public static final int IDX_SERVER_PORT = 30002;

    /**
     * Suppress default constructor for noninstantiability.
     */
    private IdxServiceConstants() {
        // noop
    }

}
