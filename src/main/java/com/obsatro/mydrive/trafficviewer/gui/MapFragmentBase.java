/*
 * Hosts the traffic map screen as a support fragment: it builds the map view and its overlay
 * controls, then reacts to presenter, view-model, login, event-bus and map-touch callbacks by
 * adding, replacing and removing typed markers and route layers. Requests arrive through the
 * arguments bundle, and each handler pops its key so a request is acted on once. Markers worth
 * keeping are written back into the same bundle on pause and restored on resume. The last known
 * car position comes from a sticky event, stored preferences or a bound service, and it drives the
 * car marker and its button. A control mode decides whether data updates may still recenter and
 * rezoom the map; touches, zooms, taps and long presses end that. Most map work is posted to a
 * handler or the UI thread and is guarded by attach or resume state.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateBinder;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionListener;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.TTMapListener;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.action.PostponedAction;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.contact.ContactsManager;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.imported.ImportedLocationBundle;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.commons.models.UserLoginStateModel;
import com.obsatro.mydrive.trafficviewer.BuildConfig;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.gui.traffic.TTTrafficResourceProvider;
import com.obsatro.mydrive.trafficviewer.gui.traffic.TrafficResourceProvider;
import com.obsatro.mydrive.trafficviewer.map.markers.ContactEditablePointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.ContactPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarkerBundle;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerBundle;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.trafficviewer.presenters.LocationPermissionContract;
import com.obsatro.mydrive.trafficviewer.presenters.LocationPermissionPresenter;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Center;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Fragment that implements the view side of the map presenter and location-permission contracts
 * and receives view-model, marker, login and back-key callbacks. The hosting activity must be a
 * FragmentActivity that implements ActionBarController. In onCreate it is also cast to
 * AppCompatActivity, so any other host fails with a ClassCastException.
 */
@Log(tag = "MapFragmentBase")
public class MapFragmentBase extends Fragment implements
        MapViewModel.Callback,
        MarkerCallback,
        UserLoginStateModel.Callback,
        OnBackEventListener,
        MapFragmentContract.ViewActions,
        LocationPermissionContract.ViewActions {
    /**
     * Preference flag in the MyDriveServices preferences. When either this flag or the background
     * flag is true at onResume, the app-open flow runs once and both flags are reset to false.
     */
    public static final String PREFERENCE_RESUME_MAP_FROM_SPLASH = "PREFERENCE_RESUME_MAP_FROM_SPLASH";
    /**
     * Set to true from onTrimMemory at TRIM_MEMORY_UI_HIDDEN, so the next onResume after the UI
     * was hidden runs the app-open flow.
     */
    public static final String PREFERENCE_RESUME_APP_FROM_BACKGROUND = "PREFERENCE_RESUME_APP_FROM_BACKGROUND";

    /**
     * Bundle key under which mapControlMode is saved as a Serializable in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String MAP_CONTROL_MODE = "map.control.mode";
    /**
     * Delay in milliseconds passed to Handler.postDelayed before an initial-coordinates marker is
     * added and focused.
     */
    private static final long ANIMATE_DELAY = 5L;

    /**
     * Pixel height of the traffic information bar. It is read in onCreateView and used both as map
     * padding and as the inset when zooming to a route.
     */
    private int mTrafficInformationBarHeight;

    protected View mTrafficViewerGroup;
    private View mCenterCarButton;
    private View mCenterMapButton;
    private ViewGroup mMapPlaceHolder;

    /**
     * Created in onCreateView and added to the placeholder. Most methods use it without a null
     * check, so they must not run before onCreateView.
     */
    protected ONATTMapView mMapView;

    private TrafficResourceProvider mResourceProvider;

    /**
     * True after a long press added a SELECTED marker; the next single tap removes that marker and
     * clears the flag.
     */
    private boolean mWasTemporaryMarkerAdded;
    private SyncCloudToast mCloudToast;
    private ComponentCallbacks mComponentCallbacks;

    private FragmentActivity mActivity;
    private MapViewModel mViewModel;

    private UserLoginStateModel mUserLoginStateModel;

    private View mPlanningProgress;
    private ProgressAnimation mProgressAnimation;
    private TrafficInformationBar mTrafficInformationBar;

    /**
     * True only between onResume and onPause. Postponed actions from the arguments are executed
     * only while it is set.
     */
    private boolean mCanDrawRoute = false;
    private boolean mUserLoggedIn = false;

    private MapFragmentPresenter mMapFragmentPresenter;
    private LocationPermissionPresenter mLocationPermissionPresenter;
    private SharedPreferences mPrefs;
    /**
     * Starts in INITIAL_VIEW, where favorite, destination, route and marker updates recenter and
     * rezoom the map. switchToUserMode moves it to USER_CONTROL, after which
     * handleInitialPanningAndZooming does nothing. The value survives recreation through
     * MAP_CONTROL_MODE.
     */
    private MapControlModes mapControlMode = MapControlModes.INITIAL_VIEW;
    private MarkerHandler mMarkerHandler;

    /**
     * Current car position. Null, or a wrapper with empty coordinates, means no car marker. It is
     * written by the service listener, the service connection and onResume.
     */
    private LastKnownCarPositionWrapper mLastKnownCarPositionWrapper = null;
    private boolean mIsConnected = false;
    /**
     * Read and written only through synchronized accessors. onPause resets it to true.
     */
    private boolean mIsAutomaticWalkingRoutePlanningEnabled = true;
    /**
     * Bound to the Looper of the thread that constructs the fragment. Route drawing and
     * car-position updates are posted through it, and onDetach drops anything still queued.
     */
    private Handler mHandler = new Handler();
    /**
     * Last route passed to showRoute, kept for animateToCurrentRoute and
     * showTrafficInformationBar. clearRoute resets it to null.
     */
    private CalculateRouteResponse mLastCalculateRouteResponse = null;
    /**
     * Route origin remembered by updateRouteOrigin so that onResume can redraw the ROUTE_START
     * marker. resetRouteOrigin clears it when the login state changes.
     */
    protected String mRouteOriginAddress;
    protected Coordinates mRouteOriginCoordinates;

    /**
     * Receives car-position updates from the bound service binder and moves them onto mHandler
     * before touching fields and views. Null positions and positions equal to the current one are
     * ignored, so repeated updates don't rebuild the marker.
     */
    final LastKnownCarPositionListener mLastKnownCarPositionListener = new LastKnownCarPositionListener() {
        @Override
        public void onLastKnownCarPosition(final LastKnownCarPositionWrapper lastKnownCarPosition) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (lastKnownCarPosition != null
                            && !lastKnownCarPosition.equals(mLastKnownCarPositionWrapper)) {
                        mLastKnownCarPositionWrapper = lastKnownCarPosition;
                        handleCarMarker();
                    }
                }
            });
        }
    };

    /**
     * On connect it takes the binder's current car position, applies it if it is new, then
     * registers mLastKnownCarPositionListener for later changes. The binder is kept so the
     * listener can be unregistered on disconnect.
     */
    private final ServiceConnection mIdxServiceConnection = new ServiceConnection() {
        MapUpdateBinder mBinder;

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast assumes the service hands back a MapUpdateBinder; any other binder type
            // throws a ClassCastException here.
            mBinder = (MapUpdateBinder) service;
            if (mBinder != null) {
                final LastKnownCarPositionWrapper lastKnownCarPosition =
                        mBinder.getLastKnownCarPosition();
                if (lastKnownCarPosition != null
                        && !lastKnownCarPosition.equals(mLastKnownCarPositionWrapper)) {
                    mLastKnownCarPositionWrapper = lastKnownCarPosition;
                    handleCarMarker();
                }
                // Registered after the first read, so the initial value is applied once from the
                // binder and later changes arrive through the listener.
                mBinder.registerLastKnownCarPositionListener(mLastKnownCarPositionListener);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Also called directly from unbindIdx with a null name, so the listener is removed on
            // every unbind and not only when the service connection is lost.
            if (mBinder != null) {
                mBinder.unregisterLastKnownCarPositionListener(mLastKnownCarPositionListener);
            }
        }
    };

    public MapFragmentBase() {
        super();

        // A newly constructed fragment has no arguments. The empty bundle lets the argument
        // handlers pop keys, and persistMarkers write markers, into a bundle that exists.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Logger.d("MapFragment: onAttach");
        // Kept until onDetach sets it back to null. Callbacks that can arrive after detaching
        // check it before use.
        mActivity = (FragmentActivity) activity;

        // Checked early so that the later casts to ActionBarController, for fragment replacement
        // and search-box control, cannot fail.
        if (!(mActivity instanceof ActionBarController)) {
            throw new ClassCastException(mActivity.toString()
                    + " must implement ActionBarController");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the saved control mode, so a recreated fragment that had left INITIAL_VIEW does
        // not recenter the map again.
        if (savedInstanceState != null && savedInstanceState.containsKey(MAP_CONTROL_MODE)) {
            mapControlMode = (MapControlModes) savedInstanceState.get(MAP_CONTROL_MODE);
        }

        // All collaborators depend on mActivity, which onAttach sets before onCreate runs.
        mResourceProvider = new TTTrafficResourceProvider(mActivity);
        mViewModel = new MapViewModel(mActivity);
        mMapFragmentPresenter = new MapFragmentPresenter(mActivity, mActivity, this);
        mLocationPermissionPresenter = new LocationPermissionPresenter((AppCompatActivity) mActivity, this);

        mMarkerHandler = new MarkerHandler(this);
        // Registers trim-memory callbacks on the activity; onDestroy unregisters them.
        registerComponentCallbacks();

        // Private preferences holding the stored car position under integer latitude and longitude
        // keys. onResume reads them when no sticky event exists.
        mPrefs = mActivity.getBaseContext().getSharedPreferences("lkcp", Context.MODE_PRIVATE);

        mUserLoginStateModel = new UserLoginStateModel();
        // Login state changes arrive in onUserLoginStateChanged until onDestroy unbinds.
        mUserLoginStateModel.bind(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        Logger.d("MapFragment.onCreateView()");
        final View fragmentView = inflater.inflate(R.layout.traffic_viewer, container, false);
        mTrafficViewerGroup = fragmentView.findViewById(R.id.vg_traffic_viewer_group);

        mCenterMapButton = fragmentView.findViewById(R.id.iv_center_map);
        mCenterMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mMapFragmentPresenter.clickOnLocateMeButton();
            }
        });

        mCenterCarButton = fragmentView.findViewById(R.id.iv_center_car);
        // Hidden until handleCarMarker finds a valid car position.
        mCenterCarButton.setVisibility(View.GONE);
        mCenterCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mMapFragmentPresenter.clickOnLocateCarButton();
            }
        });

        mMapPlaceHolder = (ViewGroup) fragmentView.findViewById(R.id.vg_traffic_viewer_placeholder);

        mTrafficInformationBar =
                (TrafficInformationBar) fragmentView.findViewById(R.id.tt_traffic_information_bar);
        mTrafficInformationBar.setMapViewModel(mViewModel);
        // Read once here and then used both for map padding and as the inset in
        // adjustMapToCoordinates.
        mTrafficInformationBarHeight =
                Math.round(getResources().getDimensionPixelOffset(R.dimen.traffic_information_bar_height));

        mPlanningProgress = fragmentView.findViewById(R.id.tt_planning_progress);
        final ImageView waitingDotA = (ImageView) fragmentView.findViewById(R.id.iv_waiting_dot_a);
        final ImageView waitingDotB = (ImageView) fragmentView.findViewById(R.id.iv_waiting_dot_b);
        final ImageView waitingDotC = (ImageView) fragmentView.findViewById(R.id.iv_waiting_dot_c);
        mProgressAnimation = new ProgressAnimation(getActivity(), waitingDotA, waitingDotB, waitingDotC);

        // A new map view is built each time the view is created and destroyed in onDestroyView,
        // while the presenter and view model live from onCreate to onDestroy.
        mMapView = new ONATTMapView(mActivity, mViewModel, mMapFragmentPresenter);
        mMapPlaceHolder.addView(mMapView);

        // Only the build type named espresso shows and wires the zoom-in and zoom-out buttons.
        if (isEspressoBuildType()) {
            prepareEspressoView(fragmentView, mMapView);
        }

        // Custom layout transition for the bottom controls.
        final LinearLayout bottomControls = (LinearLayout) fragmentView.findViewById(R.id.tt_bottom);
        // Only CHANGING transitions animate, so the bottom controls animate when children change
        // bounds but not when they appear or disappear. setAnimateParentHierarchy(false) keeps the
        // animation out of the parent views.
        final LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.setAnimateParentHierarchy(false);
        bottomControls.setLayoutTransition(layoutTransition);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("MapFragment: onResume");

        // Binding comes first so the service connection can deliver the car position; the binding
        // is released as the last step of onPause.
        bindIdx();

        // A sticky LastKnownCarPositionWrapper event takes precedence over the stored preferences.
        mLastKnownCarPositionWrapper = EventBus.getDefault().getStickyEvent(LastKnownCarPositionWrapper.class);
        if (mLastKnownCarPositionWrapper == null) {
            // Both keys are required. Values are stored as millionths of a degree, so a stored
            // latitude of 52370000 becomes 52.37. The address is left empty.
            if (mPrefs.contains("latitude") && mPrefs.contains("longitude")) {
                mLastKnownCarPositionWrapper = new LastKnownCarPositionWrapper(
                        new Coordinates(mPrefs.getInt("latitude", 0) / 1E6,
                                mPrefs.getInt("longitude", 0) / 1E6), "");
            }
        }

        // Runs even when no position was found, so a stale car marker and its button are removed.
        handleCarMarker();

        final Bundle args = getArguments();

        // The map view receives the same arguments bundle that updateArguments reads afterwards.
        mMapView.onResume(args);
        // Set before updateArguments so that a postponed action in the arguments can run during
        // this resume.
        mCanDrawRoute = true;

        // The view model is bound before updateArguments, because loadMarkers reads the
        // destination from its synchronization manager.
        mViewModel.bind(this);
        mMapView.setListener(new TrafficMapListener());

        // Consumes the one-shot requests from the arguments; the result is only logged.
        final boolean argsHandled = updateArguments(args);

        mMapFragmentPresenter.resume();

        Logger.d("onResume LKCP: " + mLastKnownCarPositionWrapper);
        Logger.d("onResume argsHandled: " + argsHandled);

        // Subscribes this fragment's @Subscribe methods to the model event bus for the resumed
        // period; onPause unregisters them.
        StickyEventBusRegistry.get("ModelEventBus").register(this);

        final MyDriveServices services = new MyDriveServices(mActivity);
        // Either flag triggers the app-open flow once. Both flags are then cleared with apply, so
        // the flow does not repeat on the next resume.
        if (services.getSharedPreferences().getBoolean(PREFERENCE_RESUME_MAP_FROM_SPLASH, false) ||
                services.getSharedPreferences().getBoolean(PREFERENCE_RESUME_APP_FROM_BACKGROUND, false)) {
            handleOnAppOpenFlow();
            services.getSharedPreferences().edit().putBoolean(PREFERENCE_RESUME_MAP_FROM_SPLASH, false).apply();
            services.getSharedPreferences().edit().putBoolean(PREFERENCE_RESUME_APP_FROM_BACKGROUND, false).apply();
        }

        // Redraws the route start only for an origin other than the current-location label; a
        // current-location origin gets no ROUTE_START marker here.
        if (mRouteOriginCoordinates != null && mRouteOriginAddress != null && !getString(R.string.tt_mobile_plan_route_current_location).equals(mRouteOriginAddress)) {
            updateRouteOrigin(mRouteOriginCoordinates, mRouteOriginAddress);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saved as a Serializable; enum constants serialize by name.
        outState.putSerializable(MAP_CONTROL_MODE, mapControlMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("MapFragment: onPause");

        StickyEventBusRegistry.get("ModelEventBus").unregister(this);

        // Writes persistent markers into the arguments before the map view pauses, so loadMarkers
        // can restore them on the next resume.
        persistMarkers(getArguments());
        // Automatic walking route planning is re-enabled on every pause.
        setAutomaticWalkingRoutePlanningEnabled(true);
        mCanDrawRoute = false;

        // Releases the IMPORTED marker's balloon before the map is paused.
        stopKeepingBalloonOpen();
        mMapView.onPause(getArguments());
        mViewModel.unbind();

        mMapFragmentPresenter.pause();

        // Last step of pause, mirroring bindIdx as the first step of resume.
        unbindIdx();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the map view ends with the view hierarchy; the presenter and view model survive
        // until onDestroy.
        mMapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUserLoginStateModel.unbind();
        unRegisterComponentCallbacks();
        mMapFragmentPresenter.destroy();
    }

    @Override
    public void onDetach() {
        // Drops route, car-position and other runnables posted to mHandler, so none of them runs
        // after mActivity is cleared.
        mHandler.removeCallbacksAndMessages(null);

        mActivity = null;

        super.onDetach();
    }

    private static boolean isEspressoBuildType() {
        // Compares the build type name from the generated BuildConfig.
        return BuildConfig.BUILD_TYPE.equals("espresso");
    }

    private static void prepareEspressoView(final View view, final ONATTMapView onattMapView) {
        view.findViewById(R.id.iv_zoom_in).setVisibility(View.VISIBLE);
        view.findViewById(R.id.iv_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onattMapView.zoomIn();
            }
        });

        view.findViewById(R.id.iv_zoom_out).setVisibility(View.VISIBLE);
        view.findViewById(R.id.iv_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onattMapView.zoomOut();
            }
        });
    }

    /**
     * Synchronized together with isAutomaticWalkingRoutePlanningEnabled, so a write from one
     * thread is visible to readers on another.
     */
    public synchronized void setAutomaticWalkingRoutePlanningEnabled(final boolean enable) {
        mIsAutomaticWalkingRoutePlanningEnabled = enable;
        Logger.d("AutomaticWalkingRoutePlanningEnabled: " + enable);
    }

    public MapFragmentPresenter getMapFragmentPresenter() {
        return mMapFragmentPresenter;
    }

    /**
     * Plans a walking route when the destination is within the 5000 threshold that
     * MapUtils.isLocationInRange checks from the current location. Otherwise it clears any route,
     * hides the information bar and focuses on the current location. Null coordinates are only
     * logged.
     */
    public void lastMileAutomaticRoutePlanning(final Coordinates coordinates) {
        if (coordinates == null) {
            Logger.w("No valid coordinates received for automatic walking route planning.");
        } else if (MapUtils.isLocationInRange(mMapFragmentPresenter.getCurrentLocation(), coordinates, 5000)) {
            Logger.d("Plan walking route to destination");

            // The route is planned right away with the stored address. When that address is null
            // or empty, a reverse-geocode request is also sent, and its callback plans the route
            // again with the resolved street and house number.
            final String address = getDestinationAddress();
            if (address == null || address.isEmpty()) {
                reverseGeoCodeDestinationAndPlanPedestrianRoute(coordinates);
            }
            planPedestrianRoute(coordinates, address);
        } else {
            clearRoute();
            hideTrafficInformationBar();
            mMapFragmentPresenter.focusOnCurrentLocation();
        }
    }

    /**
     * Covers three cases. With no car coordinates, the map focuses on the current location. A car
     * within the 5000 threshold of the current location gets a walking route to it with the stored
     * address. A car farther away clears the route and animates the map to the car marker.
     */
    public void findMyCar() {
        Coordinates lastKnownCarPositionCoordinates = null;

        if (mLastKnownCarPositionWrapper != null) {
            lastKnownCarPositionCoordinates = mLastKnownCarPositionWrapper.getCoordinates();
        }
        if(lastKnownCarPositionCoordinates == null){
            Logger.w("No valid last known car position to find my car.");
            mMapFragmentPresenter.focusOnCurrentLocation();
        } else if (MapUtils.isLocationInRange(mMapFragmentPresenter.getCurrentLocation(), lastKnownCarPositionCoordinates, 5000)) {
            Logger.d("Plan walking route to LKCP");
            planPedestrianRoute(lastKnownCarPositionCoordinates, mLastKnownCarPositionWrapper.getAddress());
        } else {
            Logger.d("Focus on car marker");
            clearRoute();
            hideTrafficInformationBar();
            animateToCarLocation();
        }
    }

    /**
     * Stores the enum ordinal under Type in the RouteType preferences with a synchronous commit.
     * Because a mode is stored by its position in TravelMode and not by name, reordering the
     * constants changes what stored values mean.
     */
    public void saveSelectedRouteType(RoutingQueryBuilder.TravelMode type) {
        final SharedPreferences sharedPreferences = mActivity.getApplicationContext().getSharedPreferences("RouteType", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Type", type.ordinal());
        editor.commit();
    }

    /**
     * Returns a new Coordinates copy of the synchronized destination, or null when none is set.
     */
    public Coordinates getDestination() {
        final Optional<Coordinates> destCoordinates = mViewModel.getSynchronizationManager().getDestination();
        if (!destCoordinates.isPresent()) {
            Logger.d("Destination is not present");
            return null;
        } else {
            return new Coordinates(destCoordinates.get().latitude, destCoordinates.get().longitude);
        }
    }

    @Override
    public void resetMarker(final Bundle bundle) {
        // Ignored once detached; otherwise the bundle goes through the same handlers as the
        // arguments on resume.
        if (mActivity != null) {
            updateArguments(bundle);
        }
    }

    @Override
    public void onLowMemory() {
        Logger.w("onLowMemory() running out of memory!");
        // Trims the map cache before passing the low-memory call to the base fragment.
        trimMapCache();
        super.onLowMemory();
    }

    @Override
    public void updateFavorites(final Set<FavoriteWrapper> favorites) {
        // The update is moved onto the UI thread and dropped when the fragment is detached. After
        // the favorites are redrawn, the map recenters if it is still in INITIAL_VIEW.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("RUN updateFavorites LKCP");
                    updateFavoritesModel(favorites);
                    handleInitialPanningAndZooming();
                }
            });
        }
    }

    /**
     * Rebuilds favorite markers from scratch. All FAVORITE markers and the HOME and WORK markers
     * are removed, then one marker is added per wrapper, so a favorite missing from the set
     * disappears from the map. An empty set leaves no favorite markers.
     */
    public void updateFavoritesModel(final Set<FavoriteWrapper> visibleFavorites){

        mMapView.removeAllMarkers(MarkerType.FAVORITE);
        mMapView.removeMarker(MarkerType.HOME);
        mMapView.removeMarker(MarkerType.WORK);
        for (final FavoriteWrapper wrapper : visibleFavorites) {
            final GenericPointMarker marker = createMarker(wrapper, mViewModel);
            mMapView.addGenericMarker(marker, false);
        }
    }

    @Override
    public void updateDestination(final Optional<Coordinates> destination, @Nullable final String address) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (destination.isPresent()) {
                        mMapView.removeMarker(MarkerType.NAV_CLOUD_DESTINATION);
                        final GenericPointMarker marker = new GenericPointMarker(
                                destination.get(),
                                mViewModel,
                                mMapFragmentPresenter,
                                MarkerType.NAV_CLOUD_DESTINATION,
                                MapFragmentBase.this);

                        // The raw address becomes the route address and its standard form the
                        // display address.
                        if (address != null) {
                            marker.setAddresses(Address.getStandardAddress(address), address);
                        }

                        mMapView.addGenericMarker(marker, false);
                        marker.setMarkerCallback(MapFragmentBase.this);
                        showToast(SyncCloudToast.Type.SUCCESS);
                    } else {
                        mMapView.removeMarker(MarkerType.NAV_CLOUD_DESTINATION);
                    }
                    handleInitialPanningAndZooming();
                }
            });
        }
    }

    @Override
    public void reportError(final Exception exception,
            final CloudSynchronizationManager.SynchronizationListener.ErrorSource errorSource) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only CLOUD and DEVICE_SEND_ERROR show the failure toast; other error sources
                    // are ignored and the exception itself is not used.
                    switch (errorSource) {
                        case CLOUD:
                            showToast(SyncCloudToast.Type.FAIL);
                            break;
                        case DEVICE_SEND_ERROR:
                            showToast(SyncCloudToast.Type.FAIL);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void showRoutePlanningProgress() {
        // The progress view and its dot animation are always switched together.
        mPlanningProgress.setVisibility(View.VISIBLE);
        mProgressAnimation.start();
    }

    @Override
    public void hideRoutePlanningProgress() {
        mPlanningProgress.setVisibility(View.GONE);
        mProgressAnimation.stop();
    }

    @Override
    public void showRoute(final CalculateRouteResponse calculateRouteResponse) {
        // clearRoute posts its removal to mHandler before the drawing runnable below. The queue
        // runs in order, so old route markers and layers go before the new ones are added.
        clearRoute();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when the fragment is no longer resumed by the time the runnable runs;
                // mLastCalculateRouteResponse stays set in that case.
                if (isResumed()) {
                    final GenericPointMarker endMarker = new GenericPointMarker(
                            calculateRouteResponse.getEndOfPath(), mViewModel,
                            mMapFragmentPresenter, MarkerType.ROUTE_END, MapFragmentBase.this);
                    mMapView.addGenericMarker(endMarker, false);
                    endMarker.setMarkerCallback(MapFragmentBase.this);

                    final GenericPointMarker beginningMarker = new GenericPointMarker(
                            calculateRouteResponse.getBeginningOfPath(), mViewModel,
                            mMapFragmentPresenter, MarkerType.ROUTE_START, MapFragmentBase.this);
                    mMapView.addGenericMarker(beginningMarker, false);
                    beginningMarker.setMarkerCallback(MapFragmentBase.this);

                    mMapView.getLayerManager().setNavigationLayer(calculateRouteResponse);
                    // Reads mLastCalculateRouteResponse, which is assigned below before this
                    // runnable runs.
                    showTrafficInformationBar();
                    adjustMapToCoordinates(calculateRouteResponse);
                    handleInitialPanningAndZooming();
                }
            }
        });
        // Assigned after clearRoute, which nulls it, so the new route is what remains stored.
        mLastCalculateRouteResponse = calculateRouteResponse;
    }

    @Override
    public void animateToCurrentRoute() {
        // Does nothing when no route is shown.
        if (mLastCalculateRouteResponse != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    adjustMapToCoordinates(mLastCalculateRouteResponse);
                }
            });
        }
    }

    @Override
    public void clearRoute() {
        // The stored route is cleared at once, while marker and layer removal is posted and is
        // skipped if the fragment is not resumed.
        mLastCalculateRouteResponse = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    mMapView.removeMarker(MarkerType.ROUTE_END);
                    mMapView.removeMarker(MarkerType.ROUTE_START);
                    mMapView.getLayerManager().clearNavigationLayers();
                }
            }
        });
    }

    @Override
    public void animateToCurrentLocation() {
        // Once the map centers on the user, the locate-me button hides, and the car button appears
        // only if a car marker exists.
        mCenterMapButton.setVisibility(View.GONE);
        if (mMapView.getCarPointMarker().isPresent()) {
            mCenterCarButton.setVisibility(View.VISIBLE);
        }
        mMapView.animateToCurrentLocation();
        mMapView.closeAllBalloons();
    }

    @Override
    public void animateToCarLocation() {
        // Without a car marker, the buttons stay as they are and the map does not move.
        if (mMapView.getCarPointMarker().isPresent()) {
            mCenterCarButton.setVisibility(View.GONE);
            mCenterMapButton.setVisibility(View.VISIBLE);

            mMapView.animateToCarLocation();
            mMapView.closeAllBalloons();
        }
    }

    @Override
    public void getLocationAccessFromUser() {
        if (mActivity != null) {
            // Skipped after detach.
            mLocationPermissionPresenter.requestLocationAccessFromUser();
        }
    }

    @Override
    public void showRouteErrorMessage() {
        if (mActivity != null) {
            Toast.makeText(mActivity, getResources().getString(R.string.tt_mobile_error16), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateShortcutButton(final Coordinates destinationCoordinates, final String destinationAddress) {
        mTrafficInformationBar.updateShortcutButtonData(destinationCoordinates, destinationAddress);
    }

    @Override
    public void showTrafficInformationBar() {
        // With no route, the bar stays as it is and no padding is applied. Otherwise the bar
        // height is passed to the map view as the third padding value.
        if (mLastCalculateRouteResponse != null) {
            mTrafficInformationBar.show(mLastCalculateRouteResponse);
            mMapView.setPaddings(0, 0, mTrafficInformationBarHeight, 0);
        }
    }

    @Override
    public void hideTrafficInformationBar() {
        // Resets every map padding to zero.
        mTrafficInformationBar.hide();
        mMapView.setPaddings(0, 0, 0, 0);
    }

    @Override
    public void setShowGPSLocation(final boolean showGPSLocation) {
        mMapView.setShowGPSLocation(showGPSLocation);
    }

    @Override
    public void setCurrentLocationProvider(String provider) {
        mMapView.setCurrentLocationProvider(provider);
    }

    @Override
    public void setCurrentLocation(final Location location) {
        // Empty in this point.
    }

    @Override
    public void updateRouteOrigin(@NonNull final Coordinates coordinates, @Nullable final String address) {
        // Posted to the map view so the field update and the marker change run on the UI thread.
        // The origin is stored so that onResume can redraw it.
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                mRouteOriginCoordinates = coordinates;
                mRouteOriginAddress = address;
                addMarkerTypeReplacing(coordinates, address, MarkerType.ROUTE_START, MarkerType.ROUTE_END);
            }
        });
    }

    @Override
    public void updateRouteDestination(@NonNull final Coordinates coordinates, @Nullable final String address) {
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                // Sets ROUTE_END and removes the ROUTE_START type from any marker at exactly these
                // coordinates.
                addMarkerTypeReplacing(coordinates, address, MarkerType.ROUTE_END, MarkerType.ROUTE_START);
            }
        });
    }

    @Override
    public void updateChevron(Coordinates coordinates, float accuracy) {
        mMapView.updateChevron( coordinates,  accuracy);
    }

    @Override
    public void updateChevronAsInaccurate() {
        mMapView.updateChevronAsInaccurate();
    }

    public void setTapEnabled(boolean tapEnabled) {
        mMapView.setTapEnabled(tapEnabled);
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        mMapView.setLongPressEnabled(longPressEnabled);
    }

    @Override
    public void showMap() {
        setMapVisibility(true);
    }

    /*
     * If user is not logged in, don't do anything
     */
    @Override
    public void userNotLoggedIn() {
        // ignore
    }

    @Override
    public void noNetworkConnection() {
        // Hides the map and replaces this fragment with the no-network error screen.
        loadNoNetworkErrorFragment();
    }

    @Override
    public void onBound() {
        // Intentionally left blank
    }

    @Subscribe
    public void handlePrimaryLocationProviderChanged(CombinedLocationProvider.PrimaryLocationProviderChangedEvent event) {
    }

    /**
     * ConnectedState changed, set new state
     *
     * @param newState NULL value indicates NO_CHANGE i.e. keep old state
     */
    @Subscribe
    public void connectedChanged(final ConnectedState newState) {
        // A null event means no change. Only a real change of connection state is acted on, and
        // becoming connected stores CAR as the route type.
        if (newState != null) {
            Logger.d("connectedChanged to: " + newState.isConnected());

            if (mIsConnected != newState.isConnected()) {
                mIsConnected = newState.isConnected();
                if (mIsConnected) {
                    saveSelectedRouteType(RoutingQueryBuilder.TravelMode.CAR);
                }
            }
        }
    }

    /**
     * Sets the pan and the zoom based on the map control mode.
     */
    @Override
    public void handleInitialPanningAndZooming() {
        // Acts only in INITIAL_VIEW. The center comes from determineInitialCenterLocation, and the
        // zoom comes from the collected points of interest.
        if (mapControlMode == MapControlModes.INITIAL_VIEW) {
            final Coordinates centerLocation = determineInitialCenterLocation();
            setInitialCenterLocationAndZoomLevel(centerLocation);
        }
    }

    public void animateToMarker(final GenericPointMarker marker) {
        // Switching to USER_CONTROL after requesting the address keeps later data updates from
        // moving the map away from this marker.
        marker.requestAndDisplayAddress();
        switchToUserMode();
    }

    @Override
    public void startAddFavoriteFragment(final Coordinates coordinates, final String address, final Bundle pois) {
        if (mActivity != null) {
            // Opens the add-favorite screen for the map location through the host's
            // replaceFragment; skipped after detach.
            final AddFavoriteFragment fragment = AddFavoriteFragment.newInstance(
                    AddFavoriteFragment.FlowType.ADD_FAVORITE_FROM_MAP,
                    AddFavoriteFragment.FavoriteType.REGULAR, address, coordinates, pois);

            ((ActionBarController) mActivity).replaceFragment(fragment);
        }
    }

    @Override
    public void closeBalloons() {
        mMapView.closeAllBalloons();
    }

    @Override
    public void markerTapped(GenericPointMarker marker) {
        // The IMPORTED marker's balloon is released before the map animates to the tapped marker.
        stopKeepingBalloonOpen();
        mMapView.animateToMarker(marker);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back-key handling to the host.
        return false;
    }

    @Override
    public boolean onActionBarBackPressed() {
        return false;
    }

    @Override
    public void exitFromSearchMode() {
        if (mActivity != null) {
            ((ActionBarController) mActivity).exitFromSearchMode();
        }
    }

    public void removeSearchResults() {
        if (mMapView != null) {
            mMapView.removeMarker(MarkerType.SEARCH_RESULT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == LocationPermissionPresenter.LOCATION_PERMISSION_REQUEST_CODE) {
            mLocationPermissionPresenter.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void showPermissionRequestDialog() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                LocationPermissionPresenter.LOCATION_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void showPermissionSettingsDialog() {
        // The tag lookup keeps a second dialog from stacking. An IllegalStateException from show,
        // which the platform throws when the state was already saved, is logged instead of
        // propagating.
        if (getActivity().getSupportFragmentManager().findFragmentByTag(LocationPermissionFragment.class.getName()) == null) {
            try {
                new LocationPermissionFragment().show(getActivity().getSupportFragmentManager(),
                        LocationPermissionFragment.class.getName());
            } catch (IllegalStateException e) {
                Logger.e(e, e.getMessage());
            }
        }
    }

    @Override
    public void showLocationServicesDialog() {
        // Shown only when no dialog with this tag is already attached.
        if (getActivity().getSupportFragmentManager().findFragmentByTag(LocationServicesFragment.class.getName()) == null) {
            (new LocationServicesFragment()).show(getActivity().getSupportFragmentManager(), LocationServicesFragment.class.getName());
        }
    }

    @Override
    public void updateSendDestinationButtonsState() {
        mTrafficInformationBar.updateShortcutButtonState();
        mMapView.reOpenBalloons();
    }

    @Override
    public void onUserLoginStateChanged(final boolean userLoggedIn) {
        // Only a real change of login state clears the remembered route origin, so onResume won't
        // redraw an origin set before the change.
        if (mUserLoggedIn != userLoggedIn) {
            resetRouteOrigin();
            mUserLoggedIn = userLoggedIn;
        }
    }

    public void resetRouteOrigin() {
        mRouteOriginCoordinates = null;
        mRouteOriginAddress = null;
    }

    /**
     * Replaces the marker of markerType with a new one at the coordinates and strips
     * replacingMarkerType from any existing marker at exactly those coordinates. For example,
     * setting the origin where ROUTE_END stands removes ROUTE_END from that marker and adds a new
     * ROUTE_START marker. It then re-runs the initial pan and zoom and closes all balloons.
     */
    void addMarkerTypeReplacing(@NonNull final Coordinates coordinates,
                                @Nullable final String address,
                                final MarkerType markerType,
                                final MarkerType replacingMarkerType) {
        mMapView.removeMarker(markerType);

        final GenericPointMarker marker = new GenericPointMarker(coordinates, mViewModel, mMapFragmentPresenter, markerType, MapFragmentBase.this);
        if (address != null) {
            marker.setAddresses(Address.getStandardAddress(address), address);
        }

        final Optional<GenericPointMarker> optionalMarker =
                mMapView.getMarker(coordinates, replacingMarkerType);
        if (optionalMarker.isPresent()) {
            optionalMarker.get().removeTypes(replacingMarkerType);
        }

        mMapView.addGenericMarker(marker, false);
        marker.setMarkerCallback(MapFragmentBase.this);

        handleInitialPanningAndZooming();

        closeBalloons();
    }

    private synchronized boolean isAutomaticWalkingRoutePlanningEnabled() {
        return mIsAutomaticWalkingRoutePlanningEnabled;
    }

    /**
     * Restores persisted markers first, then runs every handler. Using |= instead of || makes each
     * handler run and pop its own keys even after an earlier one handled the bundle. Returns true
     * if any handler acted.
     */
    private boolean updateArguments(final Bundle args) {

        loadMarkers(args);

        boolean argsHandled = handleSearchResults(args);
        argsHandled |= handleFavorite(args);
        argsHandled |= handleContactAddress(args);
        argsHandled |= handlePostponedAction(args);
        argsHandled |= mMarkerHandler.handle(args);

        argsHandled |= handleInitialCoordinates(args);
        return argsHandled;
    }

    /**
     * When connected, the map focuses on the current location. When not connected, it plans a walk
     * to the synchronized destination if one exists, otherwise it looks for the car.
     */
    private void handleOnAppOpenFlow() {
        if (mIsConnected) {
            mMapFragmentPresenter.focusOnCurrentLocation();
        } else {
            final Coordinates destination = getDestination();
            if (destination != null) {
                lastMileAutomaticRoutePlanning(destination);
            } else {
                findMyCar();
            }
        }
    }

    /**
     * Places a SELECTED marker, without a loading indicator, at the action's coordinates and
     * returns whatever SELECTED marker the map now holds.
     */
    private Optional<GenericPointMarker> showSelectedPointMarkerForPostponedAction(final PostponedAction postponedAction) {
        final Coordinates coordinates = new Coordinates(postponedAction.getLatitude(), postponedAction.getLongitude());

        addSelectedPointMarker(coordinates, false);

        return mMapView.getMarker(MarkerType.SELECTED);
    }

    private boolean handlePostponedAction(final Bundle args) {
        boolean handled = false;
        // The key is popped even when mCanDrawRoute is false, so an action arriving outside the
        // resumed period is consumed without running.
        final PostponedAction postponedAction = (PostponedAction) popBundleKey(args, "POSTPONED_ACTION");
        if (postponedAction != null && mCanDrawRoute) {
            final PostponedAction.ActionType type = postponedAction.getActionType();

            final Optional<GenericPointMarker> selectedPointMarkerOptional = showSelectedPointMarkerForPostponedAction(postponedAction);

            if (selectedPointMarkerOptional.isPresent()) {
                switch (type) {
                    case SEND_TO_DEVICE:
                        selectedPointMarkerOptional.get().executeSendToDeviceAction();
                        handled = true;
                        break;
                    case ADD_FAVORITE:
                        selectedPointMarkerOptional.get().executeAddFavoriteAction(true, postponedAction.getAddress());
                        handled = true;
                        break;
                    case CLEAR_DESTINATION:
                        selectedPointMarkerOptional.get().executeClearDestinationAction();
                        handled = true;
                        break;
                    default:
                        Logger.e("Illegal type for handling a postponed action");
                        break;
                }
            } else {
                Logger.e("Postponed action could not get executed, because the selectedPoint " +
                        "marker could not get created.");
            }

            // Any postponed action, even one whose marker could not be created, ends INITIAL_VIEW,
            // so later updates no longer recenter the map.
            if (mapControlMode == MapControlModes.INITIAL_VIEW) {
                mapControlMode = MapControlModes.USER_CONTROL;
            }
        }
        return handled;
    }

    private boolean handleFavorite(final Bundle args) {
        boolean handled = false;
        // The favorite's marker must already be on the map. If it isn't found, the request is only
        // logged and reported as not handled, though the key is gone.
        final FavoriteWrapper favorite = (FavoriteWrapper) popBundleKey(args, "FAVORITE_KEY");
        if (favorite != null) {
            ((ActionBarController) mActivity).clearSearchBoxText();

            final GenericPointMarker marker = getFavoritePointMarker(favorite);

            if (marker != null) {
                animateToMarker(marker);
                mapControlMode = MapControlModes.USER_CONTROL;
                handled = true;
            }
        }
        return handled;
    }

    private void handleCarMarker() {
        // A new marker is built on every call and replaces the previous LKCP marker.
        if (mLastKnownCarPositionWrapper != null && !mLastKnownCarPositionWrapper.hasEmptyCoordinates()) {
            Logger.d("HandleReceivedLastKnownCarPosition LKCP position: " + mLastKnownCarPositionWrapper + "address: " + mLastKnownCarPositionWrapper.getAddress());

            final GenericPointMarker marker = new GenericPointMarker(
                    mLastKnownCarPositionWrapper.getCoordinates(),
                    mViewModel,
                    mMapFragmentPresenter,
                    MarkerType.LKCP,
                    MapFragmentBase.this);

            String address = mLastKnownCarPositionWrapper.getAddress();
            if (address != null && !address.isEmpty()) {
                marker.setAddresses(Address.getStandardAddress(address), address);
            }

            marker.setMarkerCallback(MapFragmentBase.this);

            mCenterCarButton.setVisibility(View.VISIBLE);
            mMapView.removeMarker(MarkerType.LKCP);
            mMapView.addGenericMarker(marker, false);

            // The presenter receives the car coordinates together with their address.
            mMapFragmentPresenter.sendResolvedDestinationAddress(mLastKnownCarPositionWrapper.getCoordinates(), mLastKnownCarPositionWrapper.getAddress());
        } else {
            // Missing or empty coordinates reset the wrapper to null, hide the car button and
            // remove the LKCP marker.
            mLastKnownCarPositionWrapper = null;
            mCenterCarButton.setVisibility(View.GONE);
            mMapView.removeMarker(MarkerType.LKCP);
        }
    }

    private void bindIdx() {
        final Context context = getActivity();
        if (context != null) {
            // BIND_WAIVE_PRIORITY keeps this binding from raising the service's priority. Without
            // BIND_AUTO_CREATE the call does not create the service, so the connection fires only
            // once the service is running. A detached fragment binds nothing.
            context.bindService(
                    new Intent(context, IdxService.class),
                    mIdxServiceConnection,
                    Context.BIND_WAIVE_PRIORITY);
        }
    }

    private void unbindIdx() {
        final Context context = getActivity();
        if (context != null) {
            // Called by hand because unbindService does not call onServiceDisconnected, so the
            // car-position listener is unregistered on every pause.
            mIdxServiceConnection.onServiceDisconnected(null);
            context.unbindService(mIdxServiceConnection);
        }
    }

    /**
     * Asks ReverseGeocoder for the destination's address and plans a walking route once an answer
     * arrives. Errors and empty results plan nothing, and a callback after detach is ignored.
     */
    private void reverseGeoCodeDestinationAndPlanPedestrianRoute(final Coordinates destination){
        final ReverseGeocodeListener reverseGeocodeListener = new ReverseGeocodeListener() {

            @Override
            public void handleError(Object payload) {
                // Nothing to do
            }

            @Override
            public void handleReverseGeocode(Vector<ReverseGeocodeData> data,
                                             Object payload) {
                if (!data.isEmpty() && mActivity != null) {
                    final ReverseGeocodeData reverseGeocodeData = data.firstElement();
                    Logger.d("destination address updated: " + reverseGeocodeData.formattedAddress);

                    String finalAddress;
                    // The route address is the street followed by a space and the house number
                    // when one exists. Street Main Street with number 12 gives Main Street 12. A
                    // null street becomes empty, and a null number leaves the street alone.
                    String street = reverseGeocodeData.street == null ? "" : reverseGeocodeData.street;
                    finalAddress = reverseGeocodeData.houseNumber == null ? street : street
                            + " " + reverseGeocodeData.houseNumber;

                    planPedestrianRoute(destination, finalAddress);
                }
            }
        };
        ReverseGeocoder.reverseGeocode(destination, reverseGeocodeListener, null);
        Logger.d("requested destination address");
    }

    private void planPedestrianRoute(final Coordinates location, String address) {
        // A null address is planned as an empty string.
        if (address == null) {
            address = "";
        }

        Logger.d("planPedestrianRoute to address: " + address);

        // The pedestrian route type is stored before the presenter plans the route.
        saveSelectedRouteType(RoutingQueryBuilder.TravelMode.PEDESTRIAN);
        mMapFragmentPresenter.setRoutePlannerDestination(location, address,
                RoutingQueryBuilder.TravelMode.PEDESTRIAN);
    }

    private String getDestinationAddress(){
        return mViewModel.getSynchronizationManager().getDestinationAddress();
    }

    private boolean handleSearchResults(final Bundle args) {
        boolean handled = false;
        // An Address under ADDRESS_KEY marks a search result. An accompanying imported-location
        // bundle turns it into an IMPORTED marker instead of a SEARCH_RESULT marker.
        final Address address = (Address) popBundleKey(args, "ADDRESS_KEY");

        if (address != null) {
            final ImportedLocationBundle importedLocationBundle = (ImportedLocationBundle) popBundleKey(args, "BUNDLE-IMPORTED-LOCATION-KEY");
            final GenericPointMarker marker = getSearchResultPointMarker(address, importedLocationBundle);

            // getSearchResultPointMarker has already added the marker; only the callback, focus
            // and mode change happen here.
            marker.setMarkerCallback(MapFragmentBase.this);
            animateToMarker(marker);
            mapControlMode = MapControlModes.USER_CONTROL;
            handled = true;
        }
        return handled;
    }

    private boolean handleContactAddress(final Bundle args) {
        boolean handled = false;
        final ContactBundle contact = (ContactBundle) popBundleKey(args, "BUNDLE-CONTACT-KEY");
        // Both keys are popped before the contact check, so an address that arrives without a
        // contact is discarded.
        Address address = (Address) popBundleKey(args, "NKW-ADDRESS-BUNDLE-KEY");

        if (contact != null) {
            double latitude = (double) contact.latitude;
            double longitude = (double) contact.longitude;
            Coordinates coordinates = new Coordinates(latitude, longitude);

            final ContactPointMarker marker;
            // An editable marker needs a known address id (not -1), a resolved address and a
            // contact that ContactsManager reports as editable. Otherwise a plain contact marker
            // is used.
            if (contact.addressId != -1 && address != null && isContactEditable(contact.contactId)) {
                marker = new ContactEditablePointMarker(coordinates, mViewModel, mMapFragmentPresenter,
                        contact.thumbnailUri.orNull(), MapFragmentBase.this, address);
            } else {
                marker = new ContactPointMarker(coordinates, mViewModel, mMapFragmentPresenter,
                        contact.thumbnailUri.orNull(), MapFragmentBase.this);
            }
            marker.setContactBundle(contact);
            marker.setFavoriteName(contact.displayName.orNull());
            marker.setAddresses(contact.displayAddress.orNull(), contact.routeAddress.orNull());

            // Old contact markers of both kinds are removed so that only the new contact is shown.
            mMapView.removeAllMarkers(MarkerType.CONTACT);
            mMapView.removeAllMarkers(MarkerType.CONTACT_EDITABLE);
            addSelectedPointMarker(marker);

            handled = true;
        }
        return handled;
    }

    private boolean isContactEditable(final long id) {
        final ContactsManager cm = new ContactsManager(mActivity.getContentResolver());
        return cm.isContactEditable(id);
    }

    private boolean handleInitialCoordinates(final Bundle args) {
        boolean handled = false;
        final Coordinates coordinates = (Coordinates) popBundleKey(args, "initial.center.location");

        if (coordinates != null) {
            final String label = (String) popBundleKey(args, "initial.center.location.label");
            final Address address = (Address) popBundleKey(args, "initial.center.location.address");
            final GenericPointMarker marker = new GenericPointMarker(
                    coordinates,
                    mViewModel,
                    mMapFragmentPresenter,
                    MarkerType.IMPORTED,
                    MapFragmentBase.this);

            if (address != null) {
                String formattedAddress, possibleRouteAddress;
                // Without a label, the address supplies both the display and the route text. With
                // a label such as Office, the route address is Office and the display text is
                // built with that name.
                if(label == null){
                    formattedAddress = address.getStandardAddressForSearchResult();
                    possibleRouteAddress = address.getFormattedAddress();
                } else {
                    formattedAddress = address.getStandardAddressForSearchResultWithName(label);
                    possibleRouteAddress = label;
                }

                marker.setAddresses(formattedAddress, possibleRouteAddress);
            }
            marker.setFavoriteName(label);

            // Removes earlier markers of this marker's create type before the new one is added.
            mMapView.removeAllMarkers(marker.getCreateType());

            // A new Handler on the calling thread's Looper adds and focuses the marker after
            // ANIMATE_DELAY. Because it is not mHandler, onDetach does not cancel it.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addSelectedPointMarker(marker);
                    animateToMarker(marker);
                }
            }, ANIMATE_DELAY);

            handled = true;
        }
        return handled;
    }

    private void persistMarkers(final Bundle args) {
        final int fragmentsBackStackEntryCount = getFragmentManager().getBackStackEntryCount();
        boolean markerImportedBySearchFlow = false;
        // Markers are not persisted when the top back-stack entry is named after
        // SearchResultsFragment.
        if (fragmentsBackStackEntryCount > 0 && getFragmentManager().getBackStackEntryAt(fragmentsBackStackEntryCount - 1)
                .getName().equals(SearchResultsFragment.class.getName())) {
            markerImportedBySearchFlow = true;
        }

        if (!markerImportedBySearchFlow) {
            // Only IMPORTED and CONTACT markers that report themselves as persistent are kept, and
            // no key is written when none qualify.
            final MarkerType[] markerTypes = new MarkerType[]{MarkerType.IMPORTED,
                    MarkerType.CONTACT};
            final ArrayList<Parcelable> parcelables = new ArrayList<>(markerTypes.length);

            for (final MarkerType type : markerTypes) {
                final Optional<GenericPointMarker> gp = mMapView.getMarker(type);
                if (gp.isPresent() && gp.get().isPersistent()) {
                    parcelables.add(gp.get().asBundle().getParcelable());
                }
            }

            if (!parcelables.isEmpty()) {
                args.putParcelableArrayList("GP-MARKER-KEY", parcelables);
            }
        }
    }

    /**
     * Pops the markers saved by persistMarkers and re-adds each one after removing markers of the
     * same create type, so a repeated restore does not duplicate them. It always ends by redrawing
     * the synchronized destination.
     */
    private void loadMarkers(final Bundle args) {
        @SuppressWarnings("unchecked")
        final List<GenericPointMarkerBundle> parcelables = (List) popBundleKey(args, "GP-MARKER-KEY");

        if (parcelables != null) {
            for (final MarkerBundle bundle : parcelables) {
                final GenericPointMarker marker = bundle.toGenericPointMarker(mViewModel, mMapFragmentPresenter, this);
                mMapView.removeMarker(marker.getCreateType());
                mMapView.addGenericMarker(marker);
            }
        }

        updateDestination(mViewModel.getSynchronizationManager().getDestination(), getDestinationAddress());
    }

    /**
     * Reads and removes a key, so a request in the shared arguments bundle is acted on once. A
     * null bundle or a missing key gives null.
     */
    private Object popBundleKey(final Bundle args, final String key) {
        Object result = null;
        if (args != null && args.containsKey(key)) {
            result = args.get(key);
            args.remove(key);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerComponentCallbacks() {
        // API 14 is ICE_CREAM_SANDWICH, the level where ComponentCallbacks2 and
        // registerComponentCallbacks on a Context became available.
        if (Build.VERSION.SDK_INT >= 14) {
            mComponentCallbacks = new ComponentCallbacks2() {
                @Override
                public void onConfigurationChanged(final Configuration newConfig) {
                    // do nothing
                }

                @Override
                public void onLowMemory() {
                    // Handled by onTrimMemory
                }

                @Override
                public void onTrimMemory(final int level) {
                    // Trim levels are ordered, so any level from TRIM_MEMORY_RUNNING_MODERATE
                    // upward trims the map cache. TRIM_MEMORY_UI_HIDDEN lies above it, so hiding
                    // the UI both trims the cache and sets the resume-from-background flag.
                    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
                        Logger.w("onTrimMemory() running out of memory!");
                        trimMapCache();
                    }
                    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                        new MyDriveServices(mActivity).getSharedPreferences().edit()
                                .putBoolean(PREFERENCE_RESUME_APP_FROM_BACKGROUND, true).apply();
                    }
                }
            };
            mActivity.registerComponentCallbacks(mComponentCallbacks);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void unRegisterComponentCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Uses the same API level check as registration, so unregistering happens only where a
            // callback was registered.
            mActivity.unregisterComponentCallbacks(mComponentCallbacks);
        }
    }

    /**
     * Home favorites get HOME, work favorites WORK, and all others FAVORITE; home is checked
     * first.
     */
    private GenericPointMarker createMarker(final FavoriteWrapper favoriteToShow, final MapViewModel viewModel) {
        MarkerType markerType = MarkerType.FAVORITE;
        if (favoriteToShow.getFavorite().isHome()) {
            markerType = MarkerType.HOME;
        } else if (favoriteToShow.getFavorite().isWork()) {
            markerType = MarkerType.WORK;
        }

        final GenericPointMarker marker =
                new GenericPointMarker(favoriteToShow.getCoordinates(), viewModel, mMapFragmentPresenter, markerType, this);

        marker.setAddressesBasedOn(favoriteToShow);

        return marker;
    }

    private void adjustMapToCoordinates(final CalculateRouteResponse route) {
        // Zooms to the corners of the route's bounding box, with the information bar height as
        // inset.
        final Coordinates[] coors = route.calculateBoundingBox();
        mMapView.adjustMapZoomToCoordinates(coors[0], coors[1], mTrafficInformationBarHeight);
    }

    /**
     * Center priority is the current location, then the home favorite, then the center the map
     * view computes from the work favorite and any NAV_CLOUD_DESTINATION, ROUTE_END and IMPORTED
     * markers.
     */
    private Coordinates determineInitialCenterLocation() {
        Coordinates currentLocation = mMapFragmentPresenter.getCurrentLocation();

        if (currentLocation == null) {
            final Optional<FavoriteWrapper> homeFavorite = mViewModel.getSynchronizationManager().getHomeFavorite();

            if (homeFavorite.isPresent()) {
                currentLocation = homeFavorite.get().getCoordinates();
            } else {
                final List<Coordinates> interestingItemsCollection = new LinkedList<>();

                final Optional<FavoriteWrapper> workFavorite = mViewModel.getSynchronizationManager().getWorkFavorite();
                if (workFavorite.isPresent()) {
                    interestingItemsCollection.add(workFavorite.get().getCoordinates());
                }

                addMarkerToInterestingItems(interestingItemsCollection, MarkerType.NAV_CLOUD_DESTINATION);
                addMarkerToInterestingItems(interestingItemsCollection, MarkerType.ROUTE_END);
                addMarkerToInterestingItems(interestingItemsCollection, MarkerType.IMPORTED);
                currentLocation = mMapView.getCenterCoordinates(interestingItemsCollection);
            }
        }
        return currentLocation;
    }

    /**
     * Collects every known point of interest, so the map view can choose a view covering them
     * around the given center.
     */
    private void setInitialCenterLocationAndZoomLevel(final Coordinates centerLocation) {
        final List<Coordinates> interestingItemsCollection = new LinkedList<>();

        if (mMapFragmentPresenter.getCurrentLocation() != null) {
            interestingItemsCollection.add(mMapFragmentPresenter.getCurrentLocation());
        }

        addMarkerToInterestingItems(interestingItemsCollection, MarkerType.NAV_CLOUD_DESTINATION);

        final Optional<FavoriteWrapper> workFavorite = mViewModel.getSynchronizationManager().getWorkFavorite();
        if (workFavorite.isPresent()) {
            interestingItemsCollection.add(workFavorite.get().getCoordinates());
        }

        final Optional<FavoriteWrapper> homeFavorite = mViewModel.getSynchronizationManager().getHomeFavorite();
        if (homeFavorite.isPresent()) {
            interestingItemsCollection.add(homeFavorite.get().getCoordinates());
        }

        addMarkerToInterestingItems(interestingItemsCollection, MarkerType.ROUTE_END);
        addMarkerToInterestingItems(interestingItemsCollection, MarkerType.IMPORTED);

        mMapView.setViewForCoordinatesAndCenterLocation(interestingItemsCollection, centerLocation);
    }

    private void addMarkerToInterestingItems(final List<Coordinates> interestingItemsCollection,
            final MarkerType type) {
        final Optional<GenericPointMarker> activeDestination = mMapView.getMarker(type);
        // Adds the location of the map's marker of this type, if it has one.
        if (activeDestination.isPresent()) {
            interestingItemsCollection.add(activeDestination.get().getLocation());
        }
    }

    private void setMapVisibility(boolean visible) {
        if (visible) {
            mTrafficViewerGroup.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the group's layout space while hiding it.
            mTrafficViewerGroup.setVisibility(View.INVISIBLE);
        }
    }

    private void trimMapCache() {
        // Does nothing before the map view exists.
        if (mMapView != null) {
            mMapView.trimCache();
        }
    }

    private void loadNoNetworkErrorFragment() {
        setMapVisibility(false);

        if (mActivity != null) {
            ((ActionBarController) mActivity).replaceFragment(new NoNetworkErrorFragment());
        } else {
            Logger.w("Error callback received, but cannot load error fragment because activity == NULL");
        }
    }

    /**
     * Builds and adds the search-result marker. Its type is SEARCH_RESULT or IMPORTED, and any
     * marker of the same create type is removed first.
     */
    private GenericPointMarker getSearchResultPointMarker(final Address address,
            final ImportedLocationBundle importedLocationBundle) {
        final Center center = address.getGeometry().getCenter();

        final Coordinates coordinates =
                new Coordinates(center.getLatitude(), center.getLongitude());
        final Drawable finalIconForSearchResultPointMarker = GenericPointMarker.obtainFinalIcon(
                getResources(), address.getIcon());

        final MarkerType type;
        if (importedLocationBundle == null) {
            type = MarkerType.SEARCH_RESULT;
        } else {
            type = MarkerType.IMPORTED;
        }

        final GenericPointMarker marker = new GenericPointMarker(
                coordinates,
                mViewModel,
                mMapFragmentPresenter,
                finalIconForSearchResultPointMarker,
                type,
                MapFragmentBase.this);

        final String formattedAddress;
        final String name;

        // For a POI, its name is the route text and is woven into the display text. Other
        // addresses use their name, or the formatted address when they have none.
        if (address instanceof Poi) {
            final Poi poi = (Poi) address;
            name = poi.getName();
            formattedAddress = address.getStandardAddressForSearchResultWithName(name);
        } else {
            formattedAddress = address.getStandardAddressForSearchResult();
            name = address.getName() != null ? address.getName() : address.getFormattedAddress();
        }

        // An imported label, when present, overrides both texts.
        if (importedLocationBundle != null && importedLocationBundle.mLabel.isPresent()) {
            marker.setAddresses(
                    address.getStandardAddressForSearchResultWithName(
                            importedLocationBundle.mLabel.get()),
                    importedLocationBundle.mLabel.get());
        } else {
            marker.setAddresses(formattedAddress, name);
        }

        mMapView.removeMarker(marker.getCreateType());
        mMapView.addGenericMarker(marker, true);
        return marker;
    }

    /**
     * Type order is home, then work, then LKCP, then a plain favorite. Returns null when no marker
     * of that type exists at the favorite's coordinates.
     */
    private GenericPointMarker getFavoritePointMarker(final FavoriteWrapper favorite) {
        MarkerType type;
        if (favorite.isHome()) {
            type = MarkerType.HOME;
        } else if (favorite.isWork()) {
            type = MarkerType.WORK;
        } else if (favorite.isLKCP()) {
            type = MarkerType.LKCP;
        } else {
            type = MarkerType.FAVORITE;
        }

        final Optional<GenericPointMarker> optionalGenericPointMarker =
                mMapView.getMarker(favorite.getCoordinates(), type);

        final GenericPointMarker marker;
        if (optionalGenericPointMarker.isPresent()) {
            marker = optionalGenericPointMarker.get();
            marker.setAddressesBasedOn(favorite);
            marker.setMarkerCallback(MapFragmentBase.this);
        } else {
            marker = null;
            Logger.e("Favorite point marker could not be found, type: " + type);
        }

        return marker;
    }

    private void addSelectedPointMarker(final Coordinates coordinates,
            final boolean showLoadingIndicator) {
        final GenericPointMarker marker = new GenericPointMarker(coordinates, mViewModel,
                mMapFragmentPresenter, MarkerType.SELECTED, this);
        marker.setShowLoadingIndicator(showLoadingIndicator);
        addSelectedPointMarker(marker);
    }

    /**
     * Opens the balloon and the context menu, sets this fragment as callback, then adds the marker
     * to the map with true as the second argument.
     */
    private void addSelectedPointMarker(final GenericPointMarker marker) {
        marker.setShowBalloon(true);
        marker.setMarkerCallback(MapFragmentBase.this);
        marker.showContextMenu();
        mMapView.addGenericMarker(marker, true);
    }

    private void showToast(final SyncCloudToast.Type type) {
        if (!NavCloudHelper.getInstance(mActivity).isLoggedIn()) {
        }
        // While a toast is already showing, a new request is skipped. A new toast is placed below
        // the toolbar, using the toolbar's layout height as top margin.
        if (mCloudToast != null && mCloudToast.isShowing()) {
            Logger.d("Skip toast since we display one already");
        } else {
            mCloudToast = SyncCloudToast.create(mActivity, type);
            int topMargin = mActivity.findViewById(R.id.toolbar).getLayoutParams().height;
            mCloudToast.setTopMargin(topMargin);
            mCloudToast.show();
        }
    }

    private void stopKeepingBalloonOpen() {
        if (mMapView != null) {
            // Only the IMPORTED marker is told to stop keeping its balloon open.
            final Optional<GenericPointMarker> marker = mMapView.getMarker(MarkerType.IMPORTED);
            if (marker.isPresent()) {
                marker.get().stopKeepingBalloonOpen();
            }
        }
    }

    private void switchToUserMode() {
        mapControlMode = MapControlModes.USER_CONTROL;
    }

    /**
     * Control modes saved across recreation; only INITIAL_VIEW lets data updates recenter the map.
     */
    private enum MapControlModes {
        USER_CONTROL,
        FOLLOW_GPS,
        INITIAL_VIEW
    }

    /**
     * Shows a SELECTED marker for coordinates passed under KEY_COORDINATES, reusing an existing
     * marker at exactly those coordinates when one exists.
     */
    static final class MarkerHandler {

        static final String KEY_COORDINATES = "arg_coordinates";

        private final MapFragmentBase mMapFragment;

        private MarkerHandler(final MapFragmentBase mapFragment) {
            mMapFragment = mapFragment;
        }

        public boolean handle(final Bundle args) {
            boolean handled = false;
            final Coordinates coordinates = (Coordinates) mMapFragment.popBundleKey(args, KEY_COORDINATES);
            if (coordinates != null) {
                final Iterator<TTMarker> markerIterator = getExistingMarkersForCoordinates(coordinates);
                if (markerIterator.hasNext()) {
                    // The first matching marker is cast to GenericPointMarker, so any marker found
                    // at these coordinates must be of that class.
                    mMapFragment.addSelectedPointMarker((GenericPointMarker) markerIterator.next());
                } else {
                    mMapFragment.addSelectedPointMarker(coordinates, false);
                }
                handled = true;
            }
            return handled;
        }

        private Iterator<TTMarker> getExistingMarkersForCoordinates(final Coordinates coordinates) {
            // Gathers markers from two populateArrayOfMarkers calls into one collection, drops
            // nulls and keeps those whose location equals the coordinates. The Guava filters are
            // lazy views evaluated while iterating.
            Collection<TTMarker> markers = new ArrayList<>();
            final ArrayList<TTMarker> tmp = new ArrayList<>();
            mMapFragment.mMapView.populateArrayOfMarkers(tmp, 3);
            markers.addAll(tmp);
            mMapFragment.mMapView.populateArrayOfMarkers(tmp, 1000);
            markers.addAll(tmp);

            markers = Collections2.filter(markers, Predicates.notNull());
            return Collections2.filter(markers, new Predicate<TTMarker>() {
                @Override
                public boolean apply(@Nullable final TTMarker input) {
                    return coordinates.equals(input.getLocation());
                }
            }).iterator();
        }
    }

    protected class TrafficMapListener implements TTMapListener {

        private void logTrafficPoi(final TrafficPoi poi) {
            // Do nothing
        }

        @Override
        public void trafficIncidentTap(final TrafficPoi poi) {
            // Not used
        }

        @Override
        public Drawable trafficIconCallBack(final TrafficPoi poi) {
            Drawable d = null;

            // Gives no icon when the map view is gone or not attached, since getHandler returns
            // null for a detached view. Otherwise the icon depends on the incident and the current
            // zoom.
            if (mMapView != null && mMapView.getHandler() != null) {
                d = getResources().getDrawable(mResourceProvider.getDrawableForIncident(poi, mMapView.getZoom()));
            }

            return d;
        }

        @Override
        public void trafficBalloonTap(final TrafficPoi poi) {
            // Do nothing
        }

        @Override
        @SuppressLint("DefaultLocale")
        public View trafficBalloonCallback(final TrafficPoi trafficPoi,
                SDKUtils.PointDouble offset) {
            View balloonView = null;

            if (mMapView != null) {
                // The balloon view is built from the incident, the offset and the current zoom;
                // with no map view it is null.
                balloonView = mResourceProvider.createTrafficBalloon(trafficPoi, offset, mMapView.getZoom());
            }
            return balloonView;
        }

        @Override
        public void onScroll() {
            if (mMapView == null) {
            }
        }

        @Override
        public boolean onMapZoom() {
            // Any zoom ends INITIAL_VIEW.
            switchToUserMode();
            return false;
        }

        @Override
        public boolean onMapTouched(final MotionEvent event, final Point point) {
            // A touch shows the locate-me button, and also the car button when both a car position
            // and a car marker exist.
            mCenterMapButton.setVisibility(View.VISIBLE);

            if (mLastKnownCarPositionWrapper != null && mLastKnownCarPositionWrapper.getCoordinates() != null) {
                if (mMapView.getCarPointMarker().isPresent()) {
                    mCenterCarButton.setVisibility(View.VISIBLE);
                }
            }

            switchToUserMode();
            return false;
        }

        @Override
        @Deprecated
        public boolean onMapMove() {
            switchToUserMode();
            return false;
        }

        @Override
        public void onLongPress(final Coordinates coordinates) {
            switchToUserMode();

            stopKeepingBalloonOpen();

            // Adds a temporary SELECTED marker with a loading indicator; the flag below lets the
            // next single tap remove it.
            addSelectedPointMarker(coordinates, true);

            mWasTemporaryMarkerAdded = true;
        }

        @Override
        public void onSingleTap(final Coordinates coordinates) {
            switchToUserMode();

            stopKeepingBalloonOpen();

            // Removes only the marker added by the last long press, then clears the flag.
            if (mWasTemporaryMarkerAdded) {
                mMapView.removeSelectedMarker();
                mWasTemporaryMarkerAdded = false;
            }

            if(mMapView != null) {
                mMapView.closeAllBalloons();
            }
        }

        @Override
        public void onDoubleTap(final Coordinates touchedCoords) {

            // Double taps change the mode only while the map view exists.
            if (mMapView != null) {
                switchToUserMode();
            }
        }

        @Override
        public void onLocationChanged(double lat, double lon, float acc) {
            // Do nothing.
        }

    }
}
