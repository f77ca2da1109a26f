/*
 * Tracks where the car was last known to be and publishes that position while the car is not
 * connected. Coordinates come from the car through processLastKnownCarPosition, or from the cloud
 * session at start-up and when the network returns; they are held in mLastKnownLocation and saved
 * as E6 integers in a private preferences file. Publishing runs as a chain through handleEvents:
 * reverse geocode on a background HandlerThread, then send to the cloud, post a sticky wrapper on
 * the greenrobot bus, notify listeners and, when asked, show the first- or last-mile notification.
 * While connected, the published wrapper is empty and the notification is cleared. close() must be
 * called to stop the thread and undo the bus and model registrations.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obsatro.aivi.idxproxy.R;
import com.obsatro.commons.NetworkManager;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.DeviceCoordinates;
import com.obsatro.navcloud.client.android.CurrentDeviceCoordinates;

import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Logger;

/**
 * Implements the model's callback only so that it can bind to the model; both callback methods are
 * left empty.
 */
public class LastKnownCarPositionController implements DeviceCoordinateModel.Callback {

    private final Context mContext;
    private final DeviceCoordinateModel mDeviceCoordinateModel;
    private FirstMileLastMileNotification mFirstMileLastMileNotification;
    private CombinedLocationProvider mLocationProvider;

    /**
     * A shared sticky bus looked up by name; the controller registers with it to receive
     * NetworkConnectionState changes.
     */
    private final StickyEventBus mNetworkConnectionProviderEventBus = StickyEventBusRegistry.get(
            "ModelEventBus");
    private EventBus mLocationProviderEventBus;
    /**
     * Starts as a holder with null coordinates, so getCoordinates() can be called before any
     * position is known; null coordinates mean "unknown".
     */
    private CurrentDeviceCoordinates mLastKnownLocation = new CurrentDeviceCoordinates(null);
    private final SharedPreferences.Editor mPrefsEditor;
    private final Looper mLooper;
    /**
     * Runs its tasks one at a time, in order, on the ReverseGeocodeHandler thread, which keeps
     * server calls and geocoding off the caller's thread.
     */
    private final Handler mHandler;
    /**
     * The last network state seen; it lets the controller react only to changes into the connected
     * state, and it decides in onEvent whether the cloud copy can be cleared.
     */
    private NetworkConnectionState mPreviousNetworkState;
    /**
     * Written from the handler thread and from geocoder callbacks and read from other threads,
     * hence volatile plus mMutex; it stays null until the first publish or clear.
     */
    private volatile LastKnownCarPositionWrapper mLastKnownCarPositionWrapper;
    private final Object mMutex = new Object();
    /**
     * Set only through setConnected; while true, the position is published as empty and
     * notifications are cleared.
     */
    private boolean mIsConnected = false;
    /**
     * Latest device location from the location provider; null until the first fix, and used as the
     * origin for the last-mile range check.
     */
    private Coordinates mCurrentPosition;

    /**
     * The three codes are steps of one chain: reverse geocode (asynchronous), then post stickies,
     * then handle the notification.
     */
    private static final  int EVT_REVERSE_GEOCODE = 0;
    private static final  int EVT_POST_STICKIES = 1;
    private static final  int EVT_HANDLE_NOTIFICATION = 2;

    //listeners
    private List<LastKnownCarPositionListener> mListeners = new CopyOnWriteArrayList<>();

    public LastKnownCarPositionController(Context context,
            DeviceCoordinateModel deviceCoordinateModel) {
        Preconditions.checkNotNull(context);
        mContext = context;
        mFirstMileLastMileNotification =
                FirstMileLastMileNotification.getInstance(mContext);
        mDeviceCoordinateModel = deviceCoordinateModel;
        // Binding gives the model a callback before any server call is made.
        mDeviceCoordinateModel.bind(this);
        mLocationProvider = new CombinedLocationProvider(mContext);
        mLocationProviderEventBus = mLocationProvider.getEventBus();

        // A dedicated thread serves mHandler and lives until close() quits its looper.
        HandlerThread thread = new HandlerThread("ReverseGeocodeHandler",
                Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper);

        SharedPreferences prefs = context.getSharedPreferences("lkcp", Context.MODE_PRIVATE);

        mPrefsEditor = prefs.edit();
        NetworkManager networkManager = new NetworkManager(mContext);
        // Connectivity is sampled once here, so the first state event starts work only if it
        // differs from this snapshot.
        mPreviousNetworkState =
                new NetworkConnectionState(networkManager.isNetworkConnected());
        networkManager.release();

        // registerSticky delivers any LastKnownCarPositionWrapper already posted as sticky to
        // onEvent right away.
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
        mNetworkConnectionProviderEventBus.register(this);

        // When online, coordinates are fetched from the server asynchronously; when offline, saved
        // E6 values are restored without being published, and only if both keys exist.
        if (mPreviousNetworkState.isConnected()) {
            retrieveCoordinatesFromServer();
        } else if (prefs.contains("latitude") &&
                prefs.contains("longitude")) {
            mLastKnownLocation = new CurrentDeviceCoordinates(new com.obsatro.navcloud.client.domain.Coordinates(
                    prefs.getInt("latitude", 0),
                    prefs.getInt("longitude", 0)));
        }

    }

    public void close() {
        // Both buses are unregistered before the clear and the sticky post, so this controller's
        // own onEvent does not handle the empty wrapper that follows.
        setConnected(false);
        mNetworkConnectionProviderEventBus.unregister(this);
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        setCurrentDeviceCoordinate(null);
        // After the null coordinate above, the wrapper is empty, so later subscribers receive an
        // empty sticky.
        de.greenrobot.event.EventBus.getDefault().postSticky(mLastKnownCarPositionWrapper);
        // quit() drops messages still in the queue, so pending server fetches or geocode requests
        // never run.
        mLooper.quit();
        mDeviceCoordinateModel.unbind();
        mFirstMileLastMileNotification.destroy();
    }

    /**
     * Clears the saved coordinates and gives listeners an empty wrapper, all under mMutex; it
     * neither posts to the greenrobot bus nor touches the cloud.
     */
    private void sendEmptyLastKnownCarPosition() {
        synchronized (mMutex) {
            mPrefsEditor.remove("latitude");
            mPrefsEditor.remove("longitude");
            mPrefsEditor.apply();
            this.mLastKnownCarPositionWrapper = LastKnownCarPositionWrapper.createEmpty();
            notifyListeners(mLastKnownCarPositionWrapper);
        }
    }

    public void setConnected(boolean isConnected) {
        // Only a change from connected to disconnected stops the provider and unregisters, so
        // calling with false while already disconnected (for example from close()) does nothing.
        boolean wasConnected = mIsConnected;
        this.mIsConnected = isConnected;
        if (mIsConnected) {
            mLocationProvider.start();
            mLocationProviderEventBus.register(this);
        } else if (wasConnected) {
            mLocationProvider.stop();
            mLocationProviderEventBus.unregister(this);
        }

    }

    @Override
    public void onNavCloudAuthenticatedSessionStarted() {
    }

    @Override
    public void onBound() {
    }

    /**
     * Runs on the handler thread because fetching the session's coordinates may contact the
     * server. The entry whose device id equals this head unit's id string is stored and published
     * without a notification. A non-empty set with no match changes nothing, and a null or empty
     * set clears the position.
     */
    private void retrieveCoordinatesFromServer() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<DeviceCoordinates> coordinates =
                        mDeviceCoordinateModel.getDevicesCoordinates();

                if (coordinates != null && !coordinates.isEmpty()) {
                    final String myId = mContext.getString(R.string.aivi_headunit_id);
                    for (DeviceCoordinates deviceCoordinates : coordinates) {
                        if (deviceCoordinates.getDevice().getId().equals(myId)) {
                            setCurrentDeviceCoordinate(deviceCoordinates.getCoordinates());
                            sendLastKnownPositionToCloudAndMapFragment(false);
                            return;
                        }
                    }
                } else {
                    Logger.w("No devices found for current user");
                    setCurrentDeviceCoordinate(null);
                }
            }
        });

    }

    /**
     * Sets the last known location of this device and persists it in the preferences.
     * A null value clears the stored position and sends an empty Last Known Car Position.
     */
    private synchronized void setCurrentDeviceCoordinate(
            com.obsatro.navcloud.client.domain.Coordinates coordinates) {
        // The holder is replaced before the null check, so a clear is also visible through
        // mLastKnownLocation; coordinates are stored as E6 integers, for example 52370216 for
        // 52.370216.
        mLastKnownLocation = new CurrentDeviceCoordinates(coordinates);
        if (coordinates == null) {
            sendEmptyLastKnownCarPosition();
        } else {
            mPrefsEditor.putInt("latitude", coordinates.getLatitudeE6());
            mPrefsEditor.putInt("longitude", coordinates.getLongitudeE6());
            mPrefsEditor.apply();
        }
    }

    /**
     * Reverse geocodes the last known location when the car is not connected, then sends the
     * location to the cloud, posts the LastKnownCarPosition on the event bus and notifies the
     * listeners. Optionally the First Mile / Last Mile notification is handled afterwards.
     */
    public synchronized void sendLastKnownPositionToCloudAndMapFragment(
            boolean shouldHandleNotification) {
        // Returns at once; the actual publishing happens later, on the handler thread or from the
        // geocoder listener.
        handleEvents(EVT_REVERSE_GEOCODE, shouldHandleNotification);
    }

    private void handleEvents(int evt, boolean shouldHandleNotification) {
        switch (evt) {
            case EVT_REVERSE_GEOCODE:
                // The coordinates are taken now, when the task is queued, not when it runs.
                mHandler.post(new GeocodeToAddressAndNotifyMapFragmentRunnable(
                        mLastKnownLocation.getCoordinates(),
                        shouldHandleNotification));
                break;

            case EVT_POST_STICKIES:
                // Sends the live mLastKnownLocation field, which may have changed since the
                // geocode step took its coordinates.
                mDeviceCoordinateModel.sendDeviceCoordinates(this.mLastKnownLocation);

                // Kept sticky so later subscribers get the latest position. When the wrapper
                // carries no coordinates, this controller's own onEvent receives it too.
                de.greenrobot.event.EventBus.getDefault().postSticky(mLastKnownCarPositionWrapper);
                notifyListeners(mLastKnownCarPositionWrapper);

                // Posting stickies always continues to the notification step; the flag decides
                // whether that step does anything.
                handleEvents(EVT_HANDLE_NOTIFICATION, shouldHandleNotification);
                break;

            case EVT_HANDLE_NOTIFICATION:
                if (shouldHandleNotification) {
                    handleNotification();
                }
                break;

            default:
                Logger.e("Unknown state in handleEvents");
        }

    }

    /**
     * Converts E6 integers to degrees, for example 52370216 / 1e6 = 52.370216; the caller must
     * pass non-null coordinates.
     */
    private static Coordinates convertNavCloudCoordinatesToSDKCoordinates(
            com.obsatro.navcloud.client.domain.Coordinates coordinates) {
        Coordinates retVal = null;
        double lat = coordinates.getLatitudeE6() / 1e6;
        double lon = coordinates.getLongitudeE6() / 1e6;
        retVal = new Coordinates(lat, lon);
        return retVal;
    }

    /**
     * Uses the known address when it is non-empty; otherwise it reverse geocodes the destination
     * and falls back to destination.toString() when there is no result or an error.
     */
    private void displayLastMileNotificationWithAddress(final Coordinates destination, String address) {
        if (!TextUtils.isEmpty(address)) {
            mFirstMileLastMileNotification.displayLastMileNotification(address);
        } else {
            ReverseGeocodeListener listener = new ReverseGeocodeListener() {
                @Override
                public void handleReverseGeocode(Vector<ReverseGeocodeData> vector, Object o) {
                    if (vector.isEmpty()) {
                        handleError(o);
                    } else {
                        ReverseGeocodeData data = vector.firstElement();
                        String address = data.formattedAddress;
                        mFirstMileLastMileNotification.displayLastMileNotification(address);
                    }
                }

                @Override
                public void handleError(Object o) {
                    final String addressString = destination.toString();
                    mFirstMileLastMileNotification.displayLastMileNotification(addressString);
                }
            };
            ReverseGeocoder.reverseGeocode(destination, listener, null);
        }
    }

    /**
     * When connected, the notification is cleared. Otherwise, a destination within range 5000 of
     * mCurrentPosition gives the last-mile notification, and any other case gives the first-mile
     * notification for the car position, if there is one.
     */
    private void handleNotification() {
        if (mIsConnected) {
            mFirstMileLastMileNotification.clearNotification();
        } else {
            CloudSynchronizationManager synchronizationManager = mDeviceCoordinateModel
                    .getSynchronizationManager();
            if (synchronizationManager != null) {
                Optional<Coordinates> destinationOptional = synchronizationManager.getDestination();
                if (destinationOptional.isPresent() && destinationOptional.get() != null) {
                    Coordinates destination = destinationOptional.get();
                    if (MapUtils
                            .isLocationInRange(mCurrentPosition, destination,
                                    5000)) {
                        String address = synchronizationManager.getDestinationAddress();
                        displayLastMileNotificationWithAddress(destination, address);
                        return;
                    }
                }

                // The wrapper is non-null here, because this step runs only after POST_STICKIES
                // and every path into that step assigns it first.
                if (mLastKnownCarPositionWrapper.getCoordinates() != null) {
                    String addressString = mLastKnownCarPositionWrapper.getAddress();
                    if (addressString == null || addressString.isEmpty()) {
                        // With no geocoded address, the text form of the coordinates is shown
                        // instead.
                        addressString = mLastKnownCarPositionWrapper.getCoordinates().toString();
                    }
                    mFirstMileLastMileNotification.displayFirstMileNotification(addressString);
                }
            }
        }
    }

    /**
     * Only stores the converted coordinates; publishing needs a separate call to
     * sendLastKnownPositionToCloudAndMapFragment. Null coordinates clear the position.
     */
    public synchronized void processLastKnownCarPosition(final LastKnownCarPosition lkcp) {
        setCurrentDeviceCoordinate(convertIDXToNavCloudCoordinates(lkcp.getCoordinates()));
    }

    private static com.obsatro.navcloud.client.domain.Coordinates convertIDXToNavCloudCoordinates(
            com.obsatro.idxlibrary.types.Coordinates coordinates) {
        com.obsatro.navcloud.client.domain.Coordinates retVal = null;
        if (coordinates != null) {
            double latitude = coordinates.getLatitude();
            double longitude = coordinates.getLongitude();

            // The int cast truncates toward zero: 52.3702169 gives 52370216 and -4.1234567 gives
            // -4123456.
            retVal =
                    new com.obsatro.navcloud.client.domain.Coordinates((int) (latitude * 1e6),
                            (int) (longitude * 1e6));
        }
        return retVal;
    }

    /**
     * Reacts only to wrappers without coordinates. The saved position is cleared at once; the
     * cloud copy is cleared and listeners get an empty wrapper later on the handler thread, but
     * only if the last known network state was connected.
     */
    public void onEvent(LastKnownCarPositionWrapper lkcp) {
        if ((lkcp != null) && (lkcp.getCoordinates() == null)) {
            mPrefsEditor.remove("latitude");
            mPrefsEditor.remove("longitude");
            mPrefsEditor.apply();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPreviousNetworkState != null && mPreviousNetworkState.isConnected()) {
                        mDeviceCoordinateModel.clearDeviceCoordinates();
                        sendEmptyLastKnownCarPosition();
                    }
                }
            });
        }
    }

    @Subscribe
    public void handleNewLocation(CombinedLocationProvider.LocationEvent locationEvent) {
        try {
            Optional<Location> locationOptional = locationEvent.getLocation();
            if (locationOptional.isPresent()) {
                Location location = locationOptional.get();
                mCurrentPosition = new Coordinates(location.getLatitude(),
                        location.getLongitude());
            }
        } catch (Throwable t) {
            Logger.e("Exception occurred: ", t);
            // Logs the error, then rethrows it so the failure still reaches the bus.
            throw t;
        }
    }

    @Subscribe
    public void networkConnectionStateChanged(NetworkConnectionState networkState) {
        if (networkState.isConnected()) {
            if (!networkState.equals(mPreviousNetworkState)) {
                if (mLastKnownLocation.getCoordinates() == null) {
                    retrieveCoordinatesFromServer();
                } else if (mIsConnected) {
                    sendEmptyLastKnownCarPosition();
                } else {
                    sendLastKnownPositionToCloudAndMapFragment(false);
                }
            }
        }

        mPreviousNetworkState = networkState;
    }

    /**
     * May return null before the first publish or clear.
     */
    public LastKnownCarPositionWrapper getLastKnownCarPosition() {
        synchronized (mMutex) {
            return this.mLastKnownCarPositionWrapper;
        }
    }

    public void registerLastKnownCarPositionListener(LastKnownCarPositionListener listener) {
        mListeners.add(listener);
    }

    public void unregisterLastKnownCarPositionListener(
            LastKnownCarPositionListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(LastKnownCarPositionWrapper lkcp) {
        for (LastKnownCarPositionListener listener : mListeners) {
            listener.onLastKnownCarPosition(lkcp);
        }
    }

    /**
     * Carries a snapshot of the coordinates and of the notification flag, and runs on the handler
     * thread.
     */
    private class GeocodeToAddressAndNotifyMapFragmentRunnable implements Runnable {

        com.obsatro.navcloud.client.domain.Coordinates mCoordinates = null;
        boolean mHandleNotification = false;

        public GeocodeToAddressAndNotifyMapFragmentRunnable(
                final com.obsatro.navcloud.client.domain.Coordinates coordinates,
                boolean handleNotification) {
            this.mCoordinates = coordinates;
            mHandleNotification = handleNotification;
        }

        @Override
        public void run() {
            // Geocoding is only done for a non connected car with known coordinates
            if(mIsConnected || mCoordinates == null) {
                synchronized (mMutex) {
                    // A connected car or unknown coordinates give an empty wrapper without
                    // geocoding, and the chain still continues.
                    mLastKnownCarPositionWrapper = LastKnownCarPositionWrapper.createEmpty();
                }
                handleEvents(EVT_POST_STICKIES, mHandleNotification);
                return;
            }
            final Coordinates sdkCoordinates = convertNavCloudCoordinatesToSDKCoordinates(mCoordinates);
            final LastKnownCarPositionWrapper lkcp =
                    new LastKnownCarPositionWrapper(sdkCoordinates, "");
            final String name = mContext.getString(R.string.tt_favorite_mycar);
            lkcp.setName(name);

            ReverseGeocodeListener geoListener = new ReverseGeocodeListener() {
                @Override
                public void handleReverseGeocode(Vector<ReverseGeocodeData> result, Object o) {
                    if (!result.isEmpty()) {
                        ReverseGeocodeData data = result.firstElement();
                        Logger.d("LKCP address updated: " + data.formattedAddress);
                        lkcp.setAddress(data.formattedAddress);
                    }
                    // Success and error both assign the wrapper and continue the chain; a
                    // geocoding failure only loses the address.
                    synchronized (mMutex) {
                        mLastKnownCarPositionWrapper = lkcp;
                    }
                    handleEvents(EVT_POST_STICKIES, mHandleNotification);
                }

                @Override
                public void handleError(Object o) {
                    Logger.e("LKCP reverse geocoding failed," + " posting LKCP without address");
                    synchronized (mMutex) {
                        mLastKnownCarPositionWrapper = lkcp;
                    }
                    handleEvents(EVT_POST_STICKIES, mHandleNotification);
                }
            };

            // Asynchronous: run() returns at once and the chain resumes in the listener.
            ReverseGeocoder.reverseGeocode(sdkCoordinates, geoListener, null);
            Logger.d("LKCP requested address");
        }
    }
}
