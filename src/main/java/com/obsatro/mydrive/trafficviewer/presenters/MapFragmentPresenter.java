/*
 * Links the map screen's view to the route and location managers and turns their callbacks into
 * timed view updates. resume registers route callbacks, a location listener and a broadcast
 * receiver, and pause undoes all three after clearing the route from the view. When planning
 * starts, the traffic bar is hidden and a progress indicator is shown after a short delay. When a
 * route arrives, the indicator is kept on screen for a minimum time before the route and bar
 * appear. User actions either move the map or broadcast origin and destination data to the route
 * planner through MyDriveServices. Each location update is cached so getCurrentLocation and
 * focusOnCurrentLocation can use it later.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;
import com.obsatro.mydrive.mvp.MyDrivePresenter;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * Presenter for Map screen. This presenter retrieves data from the business logic layer, and updates view accordingly.
 * Additionally, it can initiate actions executed on the business logic layer (e.g. send a route to the car head unit).
 */
public class MapFragmentPresenter implements MyDrivePresenter, MapFragmentContract.UserActions {

    public static final String PREFERENCE_FIRST_LOCATION_ARRIVED = "FIRST_LOCATION_ARRIVED";

    /**
     * Action and extra keys for the origin broadcast built in setRoutePlannerOrigin; a receiver
     * must read the latitude, longitude and address under these same names.
     */
    public static final String ROUTE_PLANNER_FILL_ORIGIN_ACTION = "route_planner_fill_orig_act";
    public static final String ROUTE_PLANNER_FILL_ORIGIN_LAT = "route_planner_fill_orig_lat";
    public static final String ROUTE_PLANNER_FILL_ORIGIN_LON = "route_planner_fill_orig_lon";
    public static final String ROUTE_PLANNER_FILL_ORIGIN_ADDRESS = "route_planner_fill_orig_address";

    /**
     * Destination extra keys are shared by the plain destination broadcast and the
     * resolved-destination broadcast; only the plain one also carries the travel mode.
     */
    public static final String ROUTE_PLANNER_FILL_DESTINATION_ACTION = "route_planner_fill_dest_act";
    public static final String ROUTE_PLANNER_FILL_DESTINATION_LAT = "route_planner_fill_dest_lat";
    public static final String ROUTE_PLANNER_FILL_DESTINATION_LON = "route_planner_fill_dest_lon";
    public static final String ROUTE_PLANNER_FILL_DESTINATION_ADDRESS = "route_planner_fill_dest_address";
    public static final String ROUTE_PLANNER_FILL_DESTINATION_MODE = "route_planner_fill_dest_mode";
    public static final String ROUTE_PLANNER_FILL_RESOLVED_DESTINATION_ACTION = "route_planner_fill_resolved_dest_act";

    /**
     * Delay in milliseconds between planning start and swapping the traffic bar for the progress
     * indicator; if planning stops within it, the screen is left unchanged.
     */
    private static final long REMOVE_ETA_TIMEOUT = 500L;

    /**
     * Minimum time in milliseconds the progress indicator stays visible once shown, so a fast
     * route result does not make it flash on and off.
     */
    private static final long MINIMUM_TIME_ROUTE_PLANNING_PROGRESS_SHOWN = 600L;

    private final LocationManager mLocationManager;
    private final MapFragmentContract.ViewActions mViewActions;

    private final RouteManager mRouteManager;

    /**
     * Latest location from the listener; it becomes null again when the listener receives a null
     * location.
     */
    private Location mCurrentLocation;

    private final Activity mCallerActivity;

    private final MyDriveServices mMyDriveServices;

    /**
     * Pending delayed tasks are kept so they can be taken off the handler queue before they run.
     */
    private volatile Runnable mRemoveEtaBarRunnable = null;
    private volatile Runnable mRemoveProgressBarRunnable = null;

    /**
     * The flag and the shown time are set when the progress indicator appears; onRouteUpdated
     * reads both to decide whether to delay showing the route.
     */
    private boolean mProgressBarVisible = false;
    private long mProgressShownTime;

    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so
     * every delayed task here runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private final RouteManager.RouteCallbacks mRouteCallbacks = new RouteManager.RouteCallbacks() {
        @Override
        public void onRoutePlanningStart() {
            planTrafficInformationBarRemoval();
        }

        @Override
        public void onRoutePlanningStopped() {
            // Removes the pending bar-removal task, so a planning run that stops within the delay
            // never hides the bar or shows progress.
            cancelTrafficInformationBarRemoval();
        }

        @Override
        public void onRouteOriginUpdated(@Nullable Coordinates originCoordinates, @Nullable String originAddress) {
            if (originCoordinates != null) {
                mViewActions.updateRouteOrigin(originCoordinates, originAddress);
            }
        }

        @Override
        public void onRouteDestinationUpdated(@Nullable Coordinates destinationCoordinates, @Nullable String destinationAddress) {
            if (destinationCoordinates != null) {
                mViewActions.updateRouteDestination(destinationCoordinates, destinationAddress);
                mViewActions.updateShortcutButton(destinationCoordinates, destinationAddress);
            }
        }

        @Override
        public void onRouteUpdated(final CalculateRouteResponse calculateRouteResponse) {

            // Example: progress shown at 1000 ms elapsed, route at 1200 ms gives 200 ms, under
            // 600, so showing is posted 400 ms later; a route at 1700 ms gives 700 ms and is shown
            // at once.
            long timeElapsedSinceProgressShown = SystemClock.elapsedRealtime() - mProgressShownTime;
            if (mProgressBarVisible && (timeElapsedSinceProgressShown < MINIMUM_TIME_ROUTE_PLANNING_PROGRESS_SHOWN)) {

                // Stored so that onRouteCleared with hideMessages can cancel the delayed display
                // before it runs.
                mRemoveProgressBarRunnable = new Runnable() {
                    @Override
                    public void run() {
                        hideRoutePlanningProgress();
                        mViewActions.showRoute(calculateRouteResponse);
                        mViewActions.showTrafficInformationBar();
                    }
                };

                mHandler.postDelayed(mRemoveProgressBarRunnable, MINIMUM_TIME_ROUTE_PLANNING_PROGRESS_SHOWN -
                        timeElapsedSinceProgressShown);
            } else {
                hideRoutePlanningProgress();
                mViewActions.showRoute(calculateRouteResponse);
                mViewActions.showTrafficInformationBar();
            }
        }

        @Override
        public void onRouteCleared(boolean hideMessages) {
            // The route is always cleared; the bar, the progress indicator and any delayed route
            // display are dropped only when hideMessages is true.
            mViewActions.clearRoute();
            if (hideMessages) {
                mViewActions.hideTrafficInformationBar();
                hideRoutePlanningProgress();
                cancelProgressBarRemoval();
            }
        }

        @Override
        public void onError() {
            // Shows the error and takes both the bar and the progress indicator off screen,
            // resetting the visibility flag.
            mViewActions.showRouteErrorMessage();
            mViewActions.hideTrafficInformationBar();
            hideRoutePlanningProgress();
        }
    };

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A null location marks the chevron as inaccurate; the cache is overwritten in both
            // branches, so getCurrentLocation then returns null.
            if (location != null) {
                Coordinates currentPosition = new Coordinates(location.getLatitude(), location.getLongitude());
                float locationAccuracy = location.getAccuracy();
                mViewActions.updateChevron(currentPosition, locationAccuracy);
                mViewActions.setCurrentLocationProvider(location.getProvider());
            } else {
                mViewActions.updateChevronAsInaccurate();
            }
            mCurrentLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            /*Not interested*/
        }

        @Override
        public void onProviderEnabled(String provider) {
            /*Not interested*/
        }

        @Override
        public void onProviderDisabled(String provider) {
            /*Not interested*/
        }
    };

    private final BroadcastReceiver mIdxProtocolMatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent contents are ignored; any matching broadcast only refreshes the
            // send-destination buttons.
            mViewActions.updateSendDestinationButtonsState();
        }
    };

    public MapFragmentPresenter(@NonNull final Activity callerActivity, @NonNull final Context applicationContext,
                                @NonNull final MapFragmentContract.ViewActions viewActions) {
        this.mCallerActivity = callerActivity;

        // Route and location managers both come from this one services instance built on the
        // application context.
        mMyDriveServices = new MyDriveServices(applicationContext);

        this.mRouteManager = mMyDriveServices.getRouteManager();
        this.mLocationManager = mMyDriveServices.getLocationManager();
        this.mViewActions = viewActions;
    }

    public Coordinates getCurrentLocation() {
        // Returns a new Coordinates built from the cached location, or null before any fix or
        // after a null update.
        return mCurrentLocation == null ? null :
                new Coordinates(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
    }

    public void focusOnCurrentLocation() {
        // Does nothing without a cached location, so the map is not animated toward an unknown
        // position.
        if (mCurrentLocation != null) {
            mViewActions.setShowGPSLocation(true);
            mViewActions.handleInitialPanningAndZooming();
            mViewActions.animateToCurrentLocation();
        }
    }

    @Override
    public void resume() {
        // Registrations made here must be matched by pause; pause unregisters each of them.
        this.mRouteManager.register(mRouteCallbacks);
        this.mLocationManager.register(mLocationListener);
        mViewActions.handleInitialPanningAndZooming();

        // The receiver is registered on the caller activity, so pause must unregister it on that
        // same activity.
        this.mCallerActivity.registerReceiver(mIdxProtocolMatchReceiver,
                new IntentFilter("com.obsatro.mydrive.aivi.SET_IDX_PROTOCOL_MATCH"));
    }

    @Override
    public void pause() {
        this.mCallerActivity.unregisterReceiver(mIdxProtocolMatchReceiver);
        // Runs the clear callback directly before unregistering so the route, bar and progress
        // indicator are removed and any delayed route display is cancelled.
        this.mRouteCallbacks.onRouteCleared(true);
        this.mRouteManager.unregister(mRouteCallbacks);
        this.mLocationManager.unregister(mLocationListener);
    }

    @Override
    public void destroy() {
        /*No-op*/
    }

    @Override
    public void setRoutePlannerOrigin(Coordinates originCoordinates, String originAddress) {
        // The intent gets no action of its own; the action string is passed separately to
        // sendBroadcastSync.
        Intent intentToFillNewOrigin = new Intent();
        intentToFillNewOrigin.putExtra(ROUTE_PLANNER_FILL_ORIGIN_LAT, originCoordinates.getLat());
        intentToFillNewOrigin.putExtra(ROUTE_PLANNER_FILL_ORIGIN_LON, originCoordinates.getLon());
        intentToFillNewOrigin.putExtra(ROUTE_PLANNER_FILL_ORIGIN_ADDRESS, originAddress);
        mMyDriveServices.sendBroadcastSync(ROUTE_PLANNER_FILL_ORIGIN_ACTION, intentToFillNewOrigin);
    }

    @Override
    public void setRoutePlannerDestination(Coordinates destinationCoordinates, String destinationAddress,
                                           RoutingQueryBuilder.TravelMode mode) {
        Intent intentToFillNewDestination = new Intent();
        intentToFillNewDestination.putExtra(ROUTE_PLANNER_FILL_DESTINATION_LAT, destinationCoordinates.getLat());
        intentToFillNewDestination.putExtra(ROUTE_PLANNER_FILL_DESTINATION_LON, destinationCoordinates.getLon());
        intentToFillNewDestination.putExtra(ROUTE_PLANNER_FILL_DESTINATION_ADDRESS, destinationAddress);
        // The travel mode is sent as its enum ordinal, so a receiver must map it back by position
        // and reordering TravelMode changes its meaning; a null mode or null coordinates throws
        // NullPointerException.
        intentToFillNewDestination.putExtra(ROUTE_PLANNER_FILL_DESTINATION_MODE, mode.ordinal());
        mMyDriveServices.sendBroadcastSync(ROUTE_PLANNER_FILL_DESTINATION_ACTION, intentToFillNewDestination);
    }

    @Override
    public void sendResolvedDestinationAddress(Coordinates destinationCoordinates, String destinationAddress) {
        // With null coordinates nothing is broadcast; unlike setRoutePlannerDestination, no travel
        // mode extra is added.
        if (destinationCoordinates != null) {
            Intent intentToFillResolvedDestination = new Intent();
            intentToFillResolvedDestination.putExtra(ROUTE_PLANNER_FILL_DESTINATION_LAT,
                                                     destinationCoordinates.getLat());
            intentToFillResolvedDestination.putExtra(ROUTE_PLANNER_FILL_DESTINATION_LON,
                                                     destinationCoordinates.getLon());
            intentToFillResolvedDestination.putExtra(ROUTE_PLANNER_FILL_DESTINATION_ADDRESS,
                                                     destinationAddress);

            mMyDriveServices.sendBroadcastSync(
                    ROUTE_PLANNER_FILL_RESOLVED_DESTINATION_ACTION, intentToFillResolvedDestination);
        }
    }

    @Override
    public void clickOnLocateMeButton() {
        // When location is disabled the user is asked for access instead of moving the map.
        if (!mLocationManager.isLocationEnabled()) {
            mViewActions.getLocationAccessFromUser();
        } else {
            mViewActions.animateToCurrentLocation();
        }
    }

    @Override
    public void clickOnLocateCarButton() {
        mViewActions.animateToCarLocation();
    }

    @Override
    public void focusOnCurrentRoute() {
        mViewActions.animateToCurrentRoute();
    }

    private void planTrafficInformationBarRemoval() {
        //in case we started a new route before ETA appeared, then cancel the removal task
        //then re-schedule a new one
        cancelTrafficInformationBarRemoval();
        mRemoveEtaBarRunnable = new Runnable() {
            @Override
            public void run() {
                mViewActions.hideTrafficInformationBar();
                showRoutePlanningProgress();
                // The show time is recorded only when the indicator actually appears, which is the
                // starting point onRouteUpdated measures from.
                mProgressShownTime = SystemClock.elapsedRealtime();
            }
        };
        mHandler.postDelayed(mRemoveEtaBarRunnable, REMOVE_ETA_TIMEOUT);
    }

    private void cancelTrafficInformationBarRemoval() {
        // The null check lets this run when nothing is pending; clearing the field means a later
        // cancel finds nothing to remove.
        if (mRemoveEtaBarRunnable != null) {
            mHandler.removeCallbacks(mRemoveEtaBarRunnable);
            mRemoveEtaBarRunnable = null;
        }
    }

    private void cancelProgressBarRemoval() {
        if (mRemoveProgressBarRunnable != null) {
            mHandler.removeCallbacks(mRemoveProgressBarRunnable);
            mRemoveProgressBarRunnable = null;
        }
    }

    private void hideRoutePlanningProgress() {
        // Both helpers update the view and the visibility flag together so onRouteUpdated sees the
        // real on-screen state.
        mViewActions.hideRoutePlanningProgress();
        mProgressBarVisible = false;
    }

    private void showRoutePlanningProgress() {
        mViewActions.showRoutePlanningProgress();
        mProgressBarVisible = true;
    }
}
