package com.obsatro.mydrive.commons.events;

/**
 * State of the phone's Wi-Fi hotspot: enabled or not.
 */
public class HotspotEnabledState extends BooleanState {

    public HotspotEnabledState(final boolean enabled) {
        super(enabled);
    }

    public boolean isEnabled() {
        return value();
    }
}
