/*
 * Checked exception carrying only a message about a handshake.
 */
package com.obsatro.mydrive.communication.peers;

class HandShakeException extends Exception {

    HandShakeException(final String message) {
        super(message);
    }
}
