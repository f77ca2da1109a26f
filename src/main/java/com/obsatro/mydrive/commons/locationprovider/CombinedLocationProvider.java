/*
 * Merges GPS and network updates from the Android LocationManager into one current location and
 * publishes it on an event bus as LocationEvent, plus a PrimaryLocationProviderChangedEvent when
 * the preferred source switches. start checks fine-location permission, seeds the location from
 * the best last-known fix, registers with the bus, and subscribes to both providers and to one
 * LocationProvidersWatcher each. stop undoes this only if start got that far. GPS updates always
 * replace the stored location, but network updates do so only while the GPS watcher reports no
 * fix. When a watcher's timer reports a lost fix, the provider falls back to the other source's
 * last location or reposts the current one marked INACCURATE.
 */
package com.obsatro.mydrive.commons.locationprovider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.PermissionChecker;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Combines the gps and network location providers and posts the most actual
 * and precise location by event bus.
 * When the gps fix is lost, the network location is used if available.
 * When both fixes are lost, the last location is posted with accuracy
 * <b>INACCURATE</b>.
 */
@Log(tag = "CombinedLocationProvider")
public class CombinedLocationProvider {

    /**
     * Accuracy levels of posted locations
     */
    public static final float ACCURATE = 100.0f;
    /**
     * Also the default accuracy for a missing last-known fix in getLastKnownLocation, so any real
     * fix with accuracy at or below 101 beats an absent one.
     */
    public static final float INACCURATE = 101.0f;

    /**
     * EventBus identifier
     */
    private static final String EVENTBUS_NAME = "CombinedLocationProvider eventbus";
    private final EventBus mEventBus;

    private final LocationManager mLocationManager;
    private final Context mContext;

    /**
     * Stays false when start returns early for lack of permission, so stop then does nothing
     * instead of unregistering what was never registered.
     */
    private boolean mIsStarted = false;

    /**
     * Null until start finds a last-known fix or an update arrives; events built from null carry
     * an absent Optional.
     */
    private Location mMostActualLocation;

    private final LocationProvidersWatcher mGpsWatcher;
    private final LocationProvidersWatcher mNetworkWatcher;

    /**
     * The default delegates to PermissionChecker; setPermissionCheckerWrapper can replace it, for
     * example in tests.
     */
    private PermissionCheckerWrapper mPermissionCheckerWrapper = new PermissionCheckerWrapper() {
        @Override
        public int checkSelfPermission(Context context, String permission) {
            return PermissionChecker.checkSelfPermission(context, permission);
        }
    };

    /**
     * A null argument is ignored and the current checker stays.
     */
    public void setPermissionCheckerWrapper(PermissionCheckerWrapper permissionCheckerWrapper) {
        if (permissionCheckerWrapper != null) {
            mPermissionCheckerWrapper = permissionCheckerWrapper;
        }
    }

    public interface PermissionCheckerWrapper {
        int checkSelfPermission(Context context, String permission);
    }

    @VisibleForTesting
    public CombinedLocationProvider(final EventBus eventBus
            , final Context context
            , final LocationProvidersWatcher gpsWatcher
            , final LocationProvidersWatcher networkWatcher
    ) {
        mEventBus = eventBus;
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mGpsWatcher = gpsWatcher;
        mNetworkWatcher = networkWatcher;
    }

    public CombinedLocationProvider(final Context context) {
        this(new StickyEventBus(EVENTBUS_NAME), context, new LocationProvidersWatcher(), new LocationProvidersWatcher());
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public LocationEvent getMostActualLocation() {
        // Wraps a copy of the stored location, or absent when none is known, so callers of this
        // current-state method cannot alter the provider's own object.
        return new LocationEvent(mMostActualLocation);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if(locationPermissionDenied()) {
            Logger.v("Location permissions are denied; location provider cannot be started.");
            return;
        }
        mMostActualLocation = getLastKnownLocation(mLocationManager);
        getEventBus().register(this);

        // Updates are requested only from providers the device has, at most about once a second
        // and with no minimum distance, and both are delivered to the same listener.
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    TimeUnit.SECONDS.toMillis(1),
                    0,
                    mLocationListener);
        }
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    TimeUnit.SECONDS.toMillis(1),
                    0,
                    mLocationListener);
        }
        // Each watcher starts its 45 s fix-lost timer here, and the timer fires unless
        // cancelFixLost restarts it when an update from that provider arrives.
        mGpsWatcher.registerListener(mGpsListener);
        mNetworkWatcher.registerListener(mNetworkListener);
        mIsStarted = true;
    }

    public void stop() {
        if (mIsStarted) {
            getEventBus().unregister(this);
            mLocationManager.removeUpdates(mLocationListener);
            mGpsWatcher.unregisterListener();
            mNetworkWatcher.unregisterListener();
            mIsStarted = false;
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, and any result other than PERMISSION_GRANTED counts as
     * denied.
     */
    private boolean locationPermissionDenied() {
        return mPermissionCheckerWrapper.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PermissionChecker.PERMISSION_GRANTED;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    private void updateMostActualLocation(final Location location) {
        // Stores a copy, so later setAccuracy calls act on this object and not on the Location
        // passed in.
        mMostActualLocation = new Location(location);
    }

    /**
     * put the most actual and precise location by event bus
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@Nullable final Location location) {
            if (location != null) {
                // The GPS watcher's cancelFixLost runs first. On a change from no fix to fix it
                // fires onFixGain, which posts the GPS primary-provider event before the location
                // event below.
                if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    mGpsWatcher.cancelFixLost(location);
                    updateMostActualLocation(location);
                } else {
                    mNetworkWatcher.cancelFixLost(location);
                    // Network locations replace the stored one only while GPS has no fix; the post
                    // below still runs, so a network update during a GPS fix reposts the current
                    // GPS location.
                    if (!mGpsWatcher.isFixLock()){
                        updateMostActualLocation(location);
                    }
                }
                postMostActualLocation();
            }
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            // not used
        }

        @Override
        public void onProviderEnabled(final String provider) {
            // not used
        }

        @Override
        public void onProviderDisabled(final String provider) {
            // Disabling either provider marks the stored location INACCURATE and reposts it;
            // nothing is posted if no location is known.
            postLocationAsInaccurate();
        }
    };

    /**
     * Watches for problems with gps
     */
    private final LocationProvidersWatcher.FixLostListener mGpsListener = new LocationProvidersWatcher.FixLostListener() {
        @Override
        public void onFixLost(final Location lastKnowLocation) {
            // GPS timed out: if network still has a fix, its last location becomes current and
            // network is announced as primary; otherwise the current location is reposted as
            // inaccurate.
            if (mNetworkWatcher.isFixLock()){
                mMostActualLocation = mNetworkWatcher.getLastLocation();
                postMostActualLocation();
                postPrimaryLocationProvider(LocationManager.NETWORK_PROVIDER);
            } else {
                postLocationAsInaccurate();
            }
        }

        @Override
        public void onFixGain(final Location lastKnowLocation) {
            postPrimaryLocationProvider(LocationManager.GPS_PROVIDER);
        }
    };

    /**
     * Watches for problems with network
     */
    private final LocationProvidersWatcher.FixLostListener mNetworkListener = new LocationProvidersWatcher.FixLostListener() {
        @Override
        public void onFixLost(final Location lastKnowLocation) {
            // Mirrors the GPS case: if network loses its fix while GPS holds one, GPS's last
            // location is reposted and GPS is announced as primary.
            if (mGpsWatcher.isFixLock()){
                mMostActualLocation = mGpsWatcher.getLastLocation();
                postMostActualLocation();
                postPrimaryLocationProvider(LocationManager.GPS_PROVIDER);
            } else {
                postLocationAsInaccurate();
            }
        }

        @Override
        public void onFixGain(final Location lastKnowLocation) {
            // nothing to do
        }
    };

    private void postLocationAsInaccurate(){
        if (mMostActualLocation != null) {
            mMostActualLocation.setAccuracy(INACCURATE);
            postMostActualLocation();
        }
    }

    private void postMostActualLocation(){
        // LocationEvent copies the location, so subscribers get a snapshot that later updates or
        // accuracy changes do not alter.
        getEventBus().post(new LocationEvent(mMostActualLocation));
    }

    private void postPrimaryLocationProvider(final String provider){
        getEventBus().post(new PrimaryLocationProviderChangedEvent(provider));
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation(final LocationManager locationManager) {
        final Location lastKnownLocationFromGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        final Location lastKnownLocationFromNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        float accuracyGps = INACCURATE;
        float accuracyNetwork = INACCURATE;
        if (lastKnownLocationFromGps != null) {
            accuracyGps = lastKnownLocationFromGps.getAccuracy();
        }
        if (lastKnownLocationFromNetwork != null) {
            accuracyNetwork = lastKnownLocationFromNetwork.getAccuracy();
        }

        // The smaller accuracy value wins, ties go to GPS, and a missing fix counts as INACCURATE.
        // Example: GPS at 20 and network at 500 returns the GPS fix, and with neither available
        // the result is null.
        return accuracyGps <= accuracyNetwork
                ? lastKnownLocationFromGps
                : lastKnownLocationFromNetwork ;
    }

    /**
     * The location is copied in, and getLocation copies it again on each call, so no holder of an
     * event can change what other subscribers see.
     */
    public static class LocationEvent {
        private final Optional<Location> mLocation;

        public LocationEvent(final Location location) {
            if (location == null) {
                mLocation = Optional.absent();
            } else {
                mLocation = Optional.of(new Location(location));
            }
        }

        public Optional<Location> getLocation() {
            final Location location = mLocation.isPresent() ? new Location(mLocation.get()) : null;
            return Optional.fromNullable(location);
        }
    }

    /**
     * Carries a LocationManager provider name; GPS_PROVIDER or NETWORK_PROVIDER as posted in this
     * class.
     */
    public static class PrimaryLocationProviderChangedEvent {
        private final String mCurrentLocationProvider;

        public PrimaryLocationProviderChangedEvent(String currentLocationProvider) {
            mCurrentLocationProvider = currentLocationProvider;
        }

        public String getCurrentLocationProvider() {
            return mCurrentLocationProvider;
        }
    }
}
