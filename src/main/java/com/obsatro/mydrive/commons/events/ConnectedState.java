package com.obsatro.mydrive.commons.events;

/**
 * State of the link to the head unit: connected or not.
 */
public class ConnectedState extends BooleanState {

    public ConnectedState(final boolean connected) {
        super(connected);
    }

    public boolean isConnected() {
        return value();
    }
}
