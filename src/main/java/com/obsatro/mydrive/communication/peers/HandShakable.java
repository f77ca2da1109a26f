/*
 * Callbacks that end a started TLS handshake, success or failure.
 */
package com.obsatro.mydrive.communication.peers;

public interface HandShakable {
    void onHandShakeSuccess();

    void onFail();
}
