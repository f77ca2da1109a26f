package com.obsatro.mydrive.communication.peers;

/**
 * Contract for listeners of pairing events.
 */
public interface PairingListener {

    /**
     * Notifies creation of a new socket at the specified port.
     * @param portNumber Free local port available for pairing.
     */
    void notifyPortChanged(int portNumber);

}
