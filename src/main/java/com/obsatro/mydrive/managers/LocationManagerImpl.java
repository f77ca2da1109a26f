package com.obsatro.mydrive.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the locations of the {@link CombinedLocationProvider} (gps and network) to its listeners; the
 * provider runs while anyone listens.
 */
public class LocationManagerImpl implements LocationManager {

    private final Context mAppContext;
    private final CombinedLocationProvider mLocationProvider;
    private final Set<LocationListener> mLocationListeners = new CopyOnWriteArraySet<>();

    public LocationManagerImpl(final Context appContext) {
        mAppContext = appContext.getApplicationContext();
        mLocationProvider = new CombinedLocationProvider(mAppContext);
    }

    /**
     * @return {@code true} if the gps or the network location provider is on
     */
    public static boolean isLocationServiceEnabled(final Context context) {
        final android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    /**
     * @return {@code true} if the app holds the fine location permission
     */
    public static boolean isLocationPermissionEnabled(final Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void register(final LocationListener locationListener) {
        if (mLocationListeners.add(locationListener) && mLocationListeners.size() == 1) {
            mLocationProvider.start();
            mLocationProvider.getEventBus().register(this);
        }
    }

    @Override
    public void unregister(final LocationListener locationListener) {
        if (mLocationListeners.remove(locationListener) && mLocationListeners.isEmpty()) {
            mLocationProvider.getEventBus().unregister(this);
            mLocationProvider.stop();
        }
    }

    @Override
    public boolean isLocationEnabled() {
        return isLocationServiceEnabled(mAppContext) && isLocationPermissionEnabled(mAppContext);
    }

    /**
     * Hands a location of the provider to the listeners; {@code null} when it has none.
     */
    @Subscribe
    public void handleNewLocation(final CombinedLocationProvider.LocationEvent locationEvent) {
        final Location location = locationEvent.getLocation().orNull();
        for (LocationListener listener : mLocationListeners) {
            listener.onLocationChanged(location);
        }
    }
}
