/*
 * Decides whether pairing is auto-accepted and shows a verification code.
 */
package com.obsatro.mydrive.communication.peers;

public interface PairingDelegate {
    boolean isAutoAcceptEnabled();

    void startPairing(String code);
}
