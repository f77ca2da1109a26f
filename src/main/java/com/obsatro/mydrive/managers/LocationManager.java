package com.obsatro.mydrive.managers;

import android.location.LocationListener;

/**
 * Hands the device's location to its listeners and tells whether location can be had.
 */
public interface LocationManager {

    void register(LocationListener locationListener);

    void unregister(LocationListener locationListener);

    /**
     * @return {@code true} if location services are on and the app may use them
     */
    boolean isLocationEnabled();
}
