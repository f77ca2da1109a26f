package com.obsatro.mydrive.gui.presenters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.eventbus.Subscribe;
import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.navcloud.client.android.NeedCredentials;

/**
 * Base class for presenters of the main activity. It handles the logic needed given 
 * Android-related callbacks and user actions (view -&gt; presenter) and updates the 
 * view as appropriate (presenter -&gt; view).
 */
public abstract class MainActivityPresenterBase implements MainActivityContract.UserActions {

    /** View actions to drive the view from the presenter. */
    protected final MainActivityContract.ViewActions mViewActions;
    /** In order to start activities or dialogs. */
    protected final Activity mCallerActivity;
    /** Plain application context, safe to be stored for a long-term. */
    protected final Context mAppContext;
    /** Used to retrieve various services. */
    protected final MyDriveServices mMyDriveServices;
    /** Used to access route-related functionality. */
    protected RouteManager mRouteManager;
    /** Used to access location-based functionality. */
    protected LocationManager mLocationManager;
    
    /**
     * Latch so the IDX mismatch screen is shown once. It is set back to true only when the
     * connection state reports ENABLED_NOT_CONNECTED.
     */
    private boolean mShowIdxMismatchErrorScreen = true;
    
    /** Last known requested origin coordinates. */
    @Nullable
    private Coordinates mRouteOriginCoordinates;
    /** Last known requested origin address. */
    @Nullable
    private String mRouteOriginAddress;

    /** Last known requested destination coordinates. */
    @Nullable
    private Coordinates mRouteDestinationCoordinates;
    /** Last known requested destination address. */
    @Nullable
    private String mRouteDestinationAddress;

    /** Last known current coordinates. */
    @Nullable
    private Coordinates mLastCurrentCoordinates;
    
    /** Indicates whether the route planner is closed. */
    protected boolean mIsRoutePlannerClosed = true;

    /** Current pedestrian destination. */
    @Nullable
    private Coordinates mCurrentPedestrianDestination;

    /**
     * Constructor.
     * 
     * @param callerActivity Activity that currently uses the services
     * @param viewActions View actions to drive the view from this presenter
     */
    public MainActivityPresenterBase(@NonNull final Activity callerActivity,
            @NonNull final MainActivityContract.ViewActions viewActions) {
        mViewActions = viewActions;
        mCallerActivity = callerActivity;
        // Kept instead of the activity for long-lived use. mCallerActivity is only for starting
        // activities or dialogs.
        mAppContext = callerActivity.getApplicationContext();
        mMyDriveServices = new MyDriveServices(mAppContext);
        mRouteManager = mMyDriveServices.getRouteManager();
        mLocationManager = mMyDriveServices.getLocationManager();
    }

    /**
     * Performs the route planning.
     */
    @Override
    public void planRoute() {
        if (mRouteOriginCoordinates != null && mRouteDestinationCoordinates != null) {
            // The travel mode is stored as an enum ordinal under "Type". Reordering TravelMode
            // changes what stored values mean.
            SharedPreferences prefs = mMyDriveServices.getAppContext().getSharedPreferences("RouteType", Context.MODE_PRIVATE);

            // With no stored mode the route is planned by car. A stored value matching neither the
            // CAR nor the PEDESTRIAN ordinal plans nothing.
            if(prefs.contains("Type")) {
                int routeType = prefs.getInt("Type", RoutingQueryBuilder.TravelMode.CAR.ordinal());
                if (routeType == RoutingQueryBuilder.TravelMode.CAR.ordinal()) {
                    planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, RoutingQueryBuilder.TravelMode.CAR);
                } else if(routeType == RoutingQueryBuilder.TravelMode.PEDESTRIAN.ordinal()) {
                    planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, RoutingQueryBuilder.TravelMode.PEDESTRIAN);
                }
            } else {
                planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, RoutingQueryBuilder.TravelMode.CAR);
            }
        }
    }

    /**
     * Does nothing in the base presenter.
     */
    @Override
    public void requestAuthentication() {
    }
    
    /**
     * The route origin can either be the current location or some user defined
     * location. If location access is disabled, the user is asked to enable it.
     */
    @Override
    public void clickOnCurrentLocation() {
        // Disabled location asks the user for access. Enabled but without a fix yet only shows a
        // waiting toast.
        if (!mLocationManager.isLocationEnabled()) {
            mViewActions.getLocationAccessFromUser();
        } else {
            if (mLastCurrentCoordinates != null) {
                setRoutePlannerOrigin(mLastCurrentCoordinates, getCurrentLocationString());
            } else {
                mViewActions.showWaitingForLocationToast();
            }
        }
    }

    /**
     * Updates the UI text with address information relating to an origin request.
     * This handler is triggered by the route planner view.
     * 
     * @param originCoordinates origin coordinates to set
     * @param address address string associated with the location
     */
    @Override
    public void setRoutePlannerOrigin(@Nullable Coordinates originCoordinates,
            @Nullable String address) {
        // The fields are set before planRoute() so it plans with the new origin. The route manager
        // is updated after the route is requested.
        mViewActions.fillRoutePlannerOriginTextView(address);
        mRouteOriginCoordinates = originCoordinates;
        mRouteOriginAddress = address;

        // Plan route if destination coordinates were already set.
        planRoute();

        // Update routing state in routing manager.
        mRouteManager.updateRouteOrigin(originCoordinates, address);
    }

    /**
     * Updates the UI text with address information relating to a destination request.
     * This handler is triggered by the route planner view.
     * 
     * @param destinationCoordinates destination coordinates to set
     * @param address address string associated with the location
     * @param mode determines how user wants to reach the destination
     */
    @Override
    public void setRoutePlannerDestination(@Nullable Coordinates destinationCoordinates,
            @Nullable String address, @Nullable RoutingQueryBuilder.TravelMode mode) {
        mViewActions.fillRoutePlannerDestinationTextView(address);
        mRouteDestinationCoordinates = destinationCoordinates;
        mRouteDestinationAddress = address;
        // Unlike planRoute(), this uses the given mode rather than the stored preference. A null
        // mode stores the destination without planning.
        if (mRouteOriginCoordinates != null && mRouteDestinationCoordinates != null &&
                mode != null) {
            planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, mode);
        }

        // Update routing state in routing manager.
        mRouteManager.updateRouteDestination(destinationCoordinates, address);
    }

    /**
     * Shows the route planner UI.
     */
    @Override
    public void showRoutePlanner() {
        mViewActions.showRoutePlanner();

        // When the planner is opened, start from the last known current location, if any.
        if (mIsRoutePlannerClosed && (mLastCurrentCoordinates != null)) {
            setRoutePlannerOrigin(mLastCurrentCoordinates, getCurrentLocationString());
        }

        // Set after the origin is filled so the check above sees the previous state.
        mIsRoutePlannerClosed = false;
    }

    /**
     * Hides the route planner UI.
     */
    @Override
    public void hideRoutePlanner() {
        // Clear route and also update routing state in routing manager.
        mRouteManager.clearRoute(true);

        // Clearing the addresses lets the next location fix fill the origin again once the planner
        // is reopened.
        mRouteOriginCoordinates = null;
        mRouteDestinationCoordinates = null;
        mRouteOriginAddress = null;
        mRouteDestinationAddress = null;
        
        // reset route planner textfields
        mViewActions.fillRoutePlannerOriginTextView("");
        mViewActions.fillRoutePlannerDestinationTextView("");
        mViewActions.hideRoutePlanner();
        mIsRoutePlannerClosed = true;
    }

    /**
     * Does what is needed in order to authenticate to NavCloud.
     */
    abstract void requestNavCloudAuthentication();

    /**
     * Plans a route with the given origin, destination and travel mode.
     */
    private void planRoute(@NonNull Coordinates routeOriginCoordinates, @NonNull Coordinates routeDestinationCoordinates, @NonNull RoutingQueryBuilder.TravelMode mode) {
        // Clear route without modifying routing state in routing manager.
        mRouteManager.clearRoute(false);

        // Plan the route
    	mRouteManager.planCarRoute(routeOriginCoordinates, routeDestinationCoordinates, true,
                                    null, null, mode);
    }

    /**
     * Checks if the route origin is current location.
     * 
     * @return {@code true} if route origin is set from current location
     */
    public boolean isOriginCurrentLocation() {
        // Compares the address text, not coordinates. Any origin whose address equals the
        // localized "current location" string counts as current location.
        return getCurrentLocationString().equals(mRouteOriginAddress);
    }
    
    /**
     * Checks if route destination address string is set to an indicator that it is 
     * loading address.
     * 
     * @return {@code true} if route destination address is set to loading.
     */
    public boolean isDestinationLoadingAddress() {
        return getLoadingDestinationAddressString().equals(mRouteDestinationAddress);
    }

    /**
     * Last known current coordinates.
     * 
     * @return Last know current coordinates, {@code null} if there are none, yet.
     */
    @Nullable
    private Coordinates getLastCurrentCoordinates() {
        return mLastCurrentCoordinates;
    }

    /**
     * Sets last known current coordinates.
     * 
     * @param lastCurrentCoordinates Current coordinates to be set
     */
    void setLastCurrentCoordinates(@Nullable Coordinates lastCurrentCoordinates) {
        mLastCurrentCoordinates = lastCurrentCoordinates;
    }
    
    /**
     * Gets current location string for show on UI.
     */
    String getCurrentLocationString() {
        return mMyDriveServices.getAppContext().getString(R.string.tt_mobile_plan_route_current_location);
    }
    
    /**
     * Gets loading destination address string for showing on UI.
     */
    String getLoadingDestinationAddressString() {
        return mMyDriveServices.getAppContext().getString(R.string.tt_mobile_plan_route_loading_destination_address);
    }

    /**
     * Handler of events BroadcastReceiver objects, to be set in the derived pesenters.
     * They call corresponding methods in 'this'.
     */
    protected final BroadcastReceiver mSetRoutePlannerOriginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opening the planner first may set the origin to the current location. That happens
            // only when it was closed and a fix exists, and the broadcast origin below then
            // overrides it.
            showRoutePlanner();
            // Missing latitude or longitude extras default to 0.
            Coordinates originCoordinates = new Coordinates(intent.getDoubleExtra("route_planner_fill_orig_lat", 0),
                    intent.getDoubleExtra("route_planner_fill_orig_lon", 0));
            String address = intent.getStringExtra("route_planner_fill_orig_address");

            // In favorites, the default favorite name is some "no name" string, which we 
            // treat as no favorite name.
            if (TextUtils.isEmpty(address)
                    || context.getString(R.string.tt_mobile_add_favorite_no_name).equals(address)) {
                address = getLoadingDestinationAddressString();
            }

            MainActivityPresenterBase.this.setRoutePlannerOrigin(originCoordinates, address);
        }
    };

    /**
     * Fills the destination from a broadcast and plans with the travel mode carried in the intent.
     */
    protected final BroadcastReceiver mPlanRouteToDestinationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opening first lets a closed planner pick up the current location as origin, so the
            // destination below can be planned straight away.
            MainActivityPresenterBase.this.showRoutePlanner();
            Coordinates destinationCoordinates = new Coordinates(intent.getDoubleExtra("route_planner_fill_dest_lat", 0),
                    intent.getDoubleExtra("route_planner_fill_dest_lon", 0));
            // A missing extra gives ordinal 0. An index outside the enum's range throws
            // ArrayIndexOutOfBoundsException here.
            RoutingQueryBuilder.TravelMode travelMode = RoutingQueryBuilder.TravelMode.values()[intent.getIntExtra("route_planner_fill_dest_mode", 0)];
            String address = intent.getStringExtra("route_planner_fill_dest_address");

            // Remembered so the route planner can be hidden once a pedestrian destination
            // is reached.
            mCurrentPedestrianDestination = null;
            if (RoutingQueryBuilder.TravelMode.PEDESTRIAN.equals(travelMode)) {
                mCurrentPedestrianDestination = destinationCoordinates;
            }

            // In favorites, the default favorite name is some "no name" string, which we
            // treat as no favorite name.
            if (TextUtils.isEmpty(address)
                    || context.getString(R.string.tt_mobile_add_favorite_no_name).equals(address)) {
                address = getLoadingDestinationAddressString();
            }

            setRoutePlannerDestination(destinationCoordinates, address, travelMode);
        }
    };

    /**
     * Late address resolution for a destination that was set with the loading placeholder.
     */
    protected final BroadcastReceiver mPlanRouteResolveDestinationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the destination address if it arrives while the planner is open and
            // still shows the loading placeholder.
            if (!mIsRoutePlannerClosed
                    && getLoadingDestinationAddressString().equals(mRouteDestinationAddress)) {
                Coordinates destinationCoordinates = new Coordinates(intent.getDoubleExtra("route_planner_fill_dest_lat", 0),
                        intent.getDoubleExtra("route_planner_fill_dest_lon", 0));
                // Coordinates are compared with equals. An address that arrives for a destination
                // the user has since replaced is dropped.
                if (destinationCoordinates.equals(mRouteDestinationCoordinates)) {
                    String address = intent.getStringExtra("route_planner_fill_dest_address");
                    mViewActions.fillRoutePlannerDestinationTextView(address);
                    mRouteDestinationCoordinates = destinationCoordinates;
                    mRouteDestinationAddress = address;
                }
            }
        }
    };

    /**
     * Tracks the last fix, keeps a current-location origin up to date and detects pedestrian
     * arrival.
     */
    protected final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Coordinates coordinates = new Coordinates(location.getLatitude(), location.getLongitude());
                setLastCurrentCoordinates(coordinates);
                // Set the route origin from the current position if none is set yet and
                // the route planner is open.
                if (TextUtils.isEmpty(mRouteOriginAddress) && !mIsRoutePlannerClosed) {
                    setRoutePlannerOrigin(getLastCurrentCoordinates(),
                            getCurrentLocationString());
                } else if (isOriginCurrentLocation()) {
                    // Only the stored coordinates follow the user here. No replanning is done and
                    // the route manager is not told.
                    mRouteOriginCoordinates = getLastCurrentCoordinates();
                }
                if (mCurrentPedestrianDestination != null) {
                    // Arrival check for pedestrian routes: once within range of the destination,
                    // the planner and destination are cleared.
                    if (MapUtils.isLocationInRange(mCurrentPedestrianDestination, coordinates, 10)) {
                        // Cleared before hiding so the arrival handling runs once per pedestrian
                        // destination.
                        mCurrentPedestrianDestination = null;
                        MainActivityPresenterBase.this.hideRoutePlanner();
                        mViewActions.clearDestination();
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Rechecks the IDX protocol match whenever the broadcast arrives.
     */
    protected final BroadcastReceiver mIdxProtocolMatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkIdxMatch(context);
        }
    };

    protected void checkIdxMatch(Context context) {
        // The screen is shown only on a mismatch while the latch is set. The latch is cleared so
        // repeated broadcasts do not show it again.
        if(!IDXProtocolVersionChecker.getIdxProtocolMatch(context)) {
            if (mShowIdxMismatchErrorScreen) {
                mShowIdxMismatchErrorScreen = false;
                mViewActions.showIDXMismatchErrorScreen();
            }
        }
    }

    @Subscribe
    public void applinkConnected(PndConnectionState connectionState) {
        if (connectionState != null) {
            if (connectionState.getState() == PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED) {
                // Re-arms the mismatch screen for the next connection.
                mShowIdxMismatchErrorScreen = true;
            }
        }
    }

    /**
     * Called upon receiving NeedCredentials event.
     * 
     * @param needCredentials NeedCredentials object
     */
    public void onEventMainThread(final NeedCredentials needCredentials) {
        // do nothing
    }
}
