/*
 * Base event holding one immutable flag that tells whether the event carries a value.
 */
package com.obsatro.mydrive.communication.common.events;

public class ApplinkBaseEvent {
    private final boolean mIsSet;

    public ApplinkBaseEvent(boolean isSet) {
        mIsSet = isSet;
    }

    public boolean isSet() {
        return mIsSet;
    }
}
