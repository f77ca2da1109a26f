package com.obsatro.mydrive.commons.events;

/**
 * State of the phone's Wi-Fi: enabled or not.
 */
public class WifiEnabledState extends BooleanState {

    public WifiEnabledState(final boolean enabled) {
        super(enabled);
    }

    public boolean isEnabled() {
        return value();
    }
}
