package com.obsatro.mydrive.commons.events;

/**
 * State of the IDX link to the head unit: connected or not.
 */
public class IdxConnectedState extends BooleanState {

    public IdxConnectedState(final boolean connected) {
        super(connected);
    }

    public boolean isConnected() {
        return value();
    }
}
