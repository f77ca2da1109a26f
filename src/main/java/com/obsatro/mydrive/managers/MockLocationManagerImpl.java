package com.obsatro.mydrive.managers;

import android.location.LocationListener;

/**
 * Location manager for tests without a device location: location counts as enabled, and no location comes.
 */
public class MockLocationManagerImpl implements LocationManager {

    @Override
    public void register(final LocationListener locationListener) {
        // no location source: nothing to hand out
    }

    @Override
    public void unregister(final LocationListener locationListener) {
        // nothing registered
    }

    @Override
    public boolean isLocationEnabled() {
        return true;
    }
}
