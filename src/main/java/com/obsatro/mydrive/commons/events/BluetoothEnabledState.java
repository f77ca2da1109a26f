package com.obsatro.mydrive.commons.events;

/**
 * State of the phone's Bluetooth adapter: enabled or not.
 */
public class BluetoothEnabledState extends BooleanState {

    public BluetoothEnabledState(final boolean enabled) {
        super(enabled);
    }

    public boolean isEnabled() {
        return value();
    }
}
