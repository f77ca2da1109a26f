package com.obsatro.mydrive.commons.events;

/**
 * State of the phone's network connection: connected or not.
 */
public class NetworkConnectionState extends BooleanState {

    public NetworkConnectionState(final boolean connected) {
        super(connected);
    }

    public boolean isConnected() {
        return value();
    }
}
