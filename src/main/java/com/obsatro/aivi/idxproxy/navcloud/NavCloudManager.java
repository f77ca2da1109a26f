/*
 * Keeps the active-route destination and last known car position in step between a head unit,
 * reached through the IDX user-data interface, and the cloud synchronization manager. The head
 * unit reaches this class through the listener registered in start: its get requests are answered
 * from the cloud manager's stored destination, and its set requests are passed to the cloud
 * manager or the car-position controller. The cloud pushes route changes as ActiveRouteWrapper
 * events on its sticky event bus, and onEvent forwards them to the head unit only while the write
 * flag is set. Timestamps cross the boundary as UTC strings in one fixed ISO-8601 pattern. start
 * must run before any other method, since every path reads the fields it assigns.
 */
package com.obsatro.aivi.idxproxy.navcloud;

import android.content.Context;

import com.google.common.base.Optional;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.DeviceCoordinateModel;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionController;
import com.obsatro.aivi.idxproxy.navcloud.interfaces.INavCloudManager;
import com.obsatro.idxlibrary.IDXManager;
import com.obsatro.idxlibrary.IDXUserData;
import com.obsatro.idxlibrary.IDXUserDataMethods;
import com.obsatro.idxlibrary.types.ActiveRoute;
import com.obsatro.idxlibrary.types.Coordinates;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.idxlibrary.types.UserData;
import com.obsatro.idxlibrary.types.UserDataType;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.ActiveRouteWrapper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteAddress;
import com.obsatro.navcloud.client.domain.Location;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "NavCloudManager")
public class NavCloudManager implements INavCloudManager {
    /**
     * Set by start; mIdxUserData is also cleared by stop, so any head-unit call made after stop
     * fails on it.
     */
    private Context mContext = null;
    private IDXManager mIdxManager = null;
    private IDXUserData mIdxUserData = null;
    /**
     * Gates every write to the head unit; while false, updateActiveRouteOnHu returns -1 without
     * touching mIdxUserData.
     */
    private final AtomicBoolean mWriteAllowed = new AtomicBoolean(false);
    private volatile boolean mGetDestinationInProgress = true;
    private boolean mIsConnected = false;

    public void allowWriting() {
        mWriteAllowed.set(true);
    }

    public void forbidWriting() {
        mWriteAllowed.set(false);
    }

    @Override
    public void start(Context applicationContext, IDXManager idxManager) {
        mContext = applicationContext;

        mIdxManager = idxManager;
        mIdxManager.register(mUserDataListener);
        mIdxUserData = mIdxManager.getIDXUserDataInterface();

        // Built before registering on the cloud bus, because registerSticky at once redelivers any
        // stored event to onEvent, which needs mIdxUserData and mSynchronizationManager to be set
        // already.
        mLastKnownCarPositionController = new LastKnownCarPositionController(mContext, new DeviceCoordinateModel(applicationContext));

        mSynchronizationManager = NavCloudHelper.getInstance(applicationContext).getCloudSynchronizationManager();
        mSynchronizationManager.getCloudEventBus().registerSticky(this);
    }

    @Override
    public void stop() {


        // Leaving the cloud bus first stops further route events from reaching activeRouteUpdated,
        // which dereferences mIdxUserData once it is cleared below.
        mSynchronizationManager.getCloudEventBus().unregister(this);
        mLastKnownCarPositionController.close();
        mIdxUserData = null;

        mIdxManager.unregister(mUserDataListener);
    }

    public void syncActiveRoute() {
        // Asks the head unit for its active route; the answer arrives in the listener's
        // onResponseGetUserData.
        mIdxUserData.getUserData(new int[] { UserDataType.ACTIVE_ROUTE.ordinal() });
    }

    /**
     * Builds the reply to a head-unit get request and always sends it, even when it is empty.
     * Ordinals outside UserDataType are skipped silently, and LAST_KNOWN_CAR_POSITION adds
     * nothing, so a request for [ACTIVE_ROUTE, 99] yields a one-element reply.
     */
    private void getUserData(int requestId, int[] requestUserDataTypes) {
        ArrayList<UserData> userData = new ArrayList<>();

        final UserDataType[] userDataTypes = UserDataType.values();
        for (int userDataTypeOrdinal : requestUserDataTypes) {
            if (userDataTypeOrdinal < 0 || userDataTypeOrdinal >= userDataTypes.length) {
                continue;
            }

            final UserDataType userDataType = userDataTypes[userDataTypeOrdinal];

            switch (userDataType) {
            case ACTIVE_ROUTE: {
                ActiveRoute activeRoute = getActiveRoute();
                userData.add(activeRoute);
                break;
            }
            case LAST_KNOWN_CAR_POSITION:
                break;
            default:
                Logger.e("Unsupported userData received");
            }
        }

        mIdxUserData.onResponseGetUserData(requestId, userDataToArray(userData));
    }

    /**
     * Returns null when the string does not match the pattern; callers must handle that.
     */
    private static Date parseActiveRouteDate(ActiveRoute activeRoute) {
        final SimpleDateFormat sdf = createSimpleDateFormat();
        Date timestamp = null;
        try {
            timestamp = sdf.parse(activeRoute.getTimestamp());
        } catch (ParseException e) {
            Logger.e("Date parsing error occured in findNewestActiveRoute");
        }
        return timestamp;
    }

    /**
     * Hands a destination from the head unit to the cloud. A missing destination sends null
     * coordinates and address, and an empty address string is sent as null. A timestamp that
     * cannot be parsed is replaced by the current time.
     */
    private void setActiveRoute(ActiveRoute activeRoute) {
        final Coordinates destination = activeRoute.getDestination();
        com.obsatro.lbs.sdk.util.Coordinates coord = null;
        String address = null;
        if (destination != null) {
            coord = new com.obsatro.lbs.sdk.util.Coordinates(destination.getLatitude(), destination.getLongitude());
            if (destination.getAddress() != null && destination.getAddress().length() > 0) {
                address = destination.getAddress();
            }
        }

        Date timestamp = parseActiveRouteDate(activeRoute);
        if (timestamp == null) {
            timestamp = new Date();
        }

        if (mSynchronizationManager != null) {
            mSynchronizationManager.syncDestinationFromHeadUnit(coord, address, timestamp);
        }
    }

    /**
     * Reports the cloud's stored destination. Coordinates without a timestamp count as no
     * destination and are stamped with the current time.
     */
    private ActiveRoute getActiveRoute() {
        Optional<com.obsatro.lbs.sdk.util.Coordinates> coord = mSynchronizationManager.getDestination();
        Optional<Date> timestamp = mSynchronizationManager.getDestinationTimeStamp();

        ActiveRoute activeRoute;
        if (coord.isPresent() && timestamp.isPresent()) {
            activeRoute = constructActiveRoute(coord.get(), timestamp.get(), mSynchronizationManager.getDestinationAddress());
        } else if (timestamp.isPresent()) {
            activeRoute = constructEmptyActiveRoute(timestamp.get());
        } else {
            activeRoute = constructEmptyActiveRoute();
        }
        return activeRoute;
    }

    private static boolean hasDestinationData(com.obsatro.navcloud.client.ActiveRoute route) {
        return route != null && route.getRouteData() != null && route.getRouteData().getDestination() != null;
    }

    private static boolean hasDestinationTimestamp(com.obsatro.navcloud.client.ActiveRoute route) {
        return route != null && route.getTimeStamp() != null;
    }

    /**
     * Assigned in start; the null checks elsewhere cover calls made before then.
     */
    private CloudSynchronizationManager mSynchronizationManager;

    private LastKnownCarPositionController mLastKnownCarPositionController = null;

    public LastKnownCarPositionController getLastKnownCarPositionController() {
        return mLastKnownCarPositionController;
    }

    /**
     * Posts the active route to the cloud when no head unit may be written to,
     * then forwards it to the head unit if writing is allowed.
     *
     * @param event the active route received from the cloud event bus
     */
    public void onEvent(ActiveRouteWrapper event) {
        if (!mWriteAllowed.get()) {
            Logger.d("No HU connected to send the destination, sending to cloud");
            if (mSynchronizationManager != null) {
                EventBus bus = mSynchronizationManager.getCloudEventBus();
                if (bus != null) {
                    bus.postSticky(event.getActiveRoute());
                }
            }
        }
        // The address stays empty rather than null when the route has no destination.
        String address = "";
        Optional<com.obsatro.lbs.sdk.util.Coordinates> destinationCoordinates = Optional.absent();
        if (hasDestinationData(event.getActiveRoute())) {
            final Location destination = event.getActiveRoute().getRouteData().getDestination();
            if (destination != null) {
                address = FavoriteAddress.parseAddressFromJson(destination.getAddress());
                // Coordinates arrive as integer millionths of a degree, so 52370216 becomes
                // 52.370216.
                final com.obsatro.lbs.sdk.util.Coordinates coordinates = new com.obsatro.lbs.sdk.util.Coordinates(destination.getLatitudeE6() / 1E06, destination.getLongitudeE6() / 1E06);
                destinationCoordinates = Optional.of(coordinates);
            }
        }

        Optional<Date> timeStamp = Optional.absent();
        if (hasDestinationTimestamp(event.getActiveRoute())) {
            timeStamp = Optional.of(event.getActiveRoute().getTimeStamp());
        }

        updateActiveRouteOnHu(destinationCoordinates, timeStamp, address);
    }

    /**
     * Picks the route to write: a destination only when both coordinates and timestamp exist,
     * otherwise an empty route with the given timestamp or, failing that, the current time.
     * Returns the request id from setUserData, or -1 when writing is not allowed.
     */
    private int updateActiveRouteOnHu(Optional<com.obsatro.lbs.sdk.util.Coordinates> destinationCoordinates, Optional<Date> timeStamp, String address) {
        Logger.i("updateActiveRouteOnHu");
        int requestId = -1;
        if (mWriteAllowed.get()) {
            if (destinationCoordinates.isPresent() && timeStamp.isPresent()) {
                ActiveRoute activeRoute = constructActiveRoute(destinationCoordinates.get(), timeStamp.get(), address);

                Logger.i("updateActiveRouteOnHu() " + destinationCoordinates.get() + ", " + address + ", " + timeStamp.get());
                if (activeRoute != null) {
                    requestId = activeRouteUpdated(activeRoute);
                }
            } else if (timeStamp.isPresent()) {
                requestId = activeRouteUpdated(constructEmptyActiveRoute(timeStamp.get()));
            } else {
                requestId = activeRouteUpdated(constructEmptyActiveRoute());
            }
        }
        return requestId;
    }

    private int activeRouteUpdated(ActiveRoute activeRoute) {
        Logger.i("activeRouteUpdated");
        int requestId = -1;

        // A null route skips the write and leaves -1 as the result.
        if (activeRoute != null) {

            UserData[] userData = new UserData[] { activeRoute };
            requestId = mIdxUserData.setUserData(userData);
        }
        return requestId;
    }

    /**
     * The address is kept only when coordinates are given; with null coordinates the route has no
     * destination.
     */
    private ActiveRoute constructActiveRoute(com.obsatro.lbs.sdk.util.Coordinates coordinates, Date date, String address) {
        Coordinates idxCoordinates = null;
        if (coordinates != null) {
            idxCoordinates = new Coordinates(coordinates.getLat(), coordinates.getLon(), address);
        }
        final SimpleDateFormat sdf = createSimpleDateFormat();
        String idxTimeStamp = sdf.format(date);
        return new ActiveRoute(idxCoordinates, idxTimeStamp);
    }

    private ActiveRoute constructEmptyActiveRoute() {
        final SimpleDateFormat sdf = createSimpleDateFormat();
        String timestamp = sdf.format(new Date());
        return new ActiveRoute(null, timestamp);
    }

    private ActiveRoute constructEmptyActiveRoute(Date date) {
        final SimpleDateFormat sdf = createSimpleDateFormat();
        String timestamp = sdf.format(date);
        return new ActiveRoute(null, timestamp);
    }

    /**
     * A fresh formatter per call, because SimpleDateFormat is not safe to share between threads.
     * The 'Z' is a literal, so the UTC zone setting is what makes it correct: the epoch formats as
     * 1970-01-01T00:00:00.000Z, and parsing reads the string as UTC.
     */
    private static SimpleDateFormat createSimpleDateFormat() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); // ISO-8601
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * Routes each incoming item by type; the casts depend on getUserDataType matching the item's
     * class.
     */
    private void setUserData(UserData[] userDataArray) {
        for (UserData userData : userDataArray) {
            switch (userData.getUserDataType()) {
            case ACTIVE_ROUTE:
                ActiveRoute activeRoute = (ActiveRoute) userData;
                setActiveRoute(activeRoute);
                break;
            case LAST_KNOWN_CAR_POSITION:
                LastKnownCarPosition lastKnownCarPosition = (LastKnownCarPosition) userData;
                mLastKnownCarPositionController.processLastKnownCarPosition(lastKnownCarPosition);
                break;
            default:
                Logger.e("Unsupported userData received");
            }
        }
    }

    /**
     * Copies the list in order into an array of the same size; an empty list gives an empty array.
     */
    private UserData[] userDataToArray(ArrayList<UserData> list) {
        UserData[] userDataArray = new UserData[list.size()];
        for (int i = 0; i < list.size(); i++) {
            userDataArray[i] = list.get(i);
        }
        return userDataArray;
    }

    /**
     * Acts only on a real change, so repeated reports of the same state do not resend the
     * position.
     */
    public void connectionChanged(boolean connected) {
        if (mIsConnected != connected) {
            mIsConnected = connected;
            mLastKnownCarPositionController.setConnected(mIsConnected);
            mLastKnownCarPositionController.sendLastKnownPositionToCloudAndMapFragment(true);
        }
    }

    /**
     * Entry point for head-unit traffic. Method calls are served and acknowledged here, while
     * response callbacks only log and echo the request id.
     */
    private final IDXUserDataMethods mUserDataListener = new IDXUserDataMethods() {

        @Override
        public int onMethodGetUserData(int requestId, int[] requestUserDataTypes) {
            Logger.i("onMethodGetUserData");
            // getUserData sends the reply itself through onResponseGetUserData.
            getUserData(requestId, requestUserDataTypes);
            return requestId;
        }

        @Override
        public int onResponseGetUserData(int requestId, UserData[] userData) {
            Logger.i("onResponseGetUserData");
            return requestId;
        }

        @Override
        public int onMethodSetUserData(int requestId, UserData[] userData) {
            Logger.i("onMethodSetUserData");
            // The acknowledgement goes out only after every item has been applied; an exception in
            // setUserData prevents it.
            setUserData(userData);
            mIdxUserData.onResponseSetUserData(requestId);
            return requestId;
        }

        @Override
        public int onResponseSetUserData(int requestId) {
            Logger.i("onResponseSetUserData");
            return requestId;
        }
    };

}
