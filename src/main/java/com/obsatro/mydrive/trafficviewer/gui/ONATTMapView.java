/*
 * Extends the SDK map view with marker bookkeeping, state saving, delayed camera animation and a
 * drawn reachable-range outline. Markers added through addGenericMarker are recorded in a
 * MarkerTracker and mirrored onto the map, and each is given a MapControl that routes its requests
 * back to this view. onPause writes zoom, centre and chevron position into a Bundle, and onResume
 * reads them back with defaults. Camera moves go through one Handler and two reused runnables, so
 * a new request cancels the pending one. In espresso builds, GPS display is forced off and each
 * GenericPointMarker also gets a tappable button in a vertical container.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.obsatro.lbs.sdk.TTGeometricLayer;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.TTMarkerListener;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.trafficviewer.BuildConfig;
import com.obsatro.mydrive.trafficviewer.CompassHandler;
import com.obsatro.mydrive.trafficviewer.CompassHandlerTypeOrientation;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.map.MapControl;
import com.obsatro.mydrive.trafficviewer.map.layer.CarRouteLayer;
import com.obsatro.mydrive.trafficviewer.map.layer.LayersManager;
import com.obsatro.mydrive.trafficviewer.map.layer.MapLayerManager;
import com.obsatro.mydrive.trafficviewer.map.markers.ChevronPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;
import com.obsatro.mydrive.ttcloud.navkitworker.SpiderReachableRangeNavkitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.SpiderReachRangeResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Customized map view
 */
public class ONATTMapView extends TTMapView {

    /**
     * updateChevron leaves the chevron where it is when a new fix is less than this many meters
     * from the chevron's current location.
     */
    private static final int DIST_IN_METERS_TO_UPDATE_LOCATION = 5;

    /**
     * Bundle keys shared by onPause, onResume and ONAMapControl.resetMarker, so any state written
     * by one is read back by the others.
     */
    private static final String MAP_BUNDLE_ZOOM_LEVEL = "MAP_BUNDLE_ZOOM_LEVEL";
    private static final String MAP_BUNDLE_CENTRE_LOCATION = "MAP_BUNDLE_CENTRE_LOCATION";
    private static final String MAP_BUNDLE_CHEVRON_LOCATION = "MAP_BUNDLE_CHEVRON_LOCATION";
    private static final String TAG = ONATTMapView.class.getSimpleName();
    /**
     * decreaseFuel and increaseFuel clamp the budget to the range MIN_FUEL_BUDGET..MAX_FUEL_BUDGET
     * and move it in steps of FUEL_STEP.
     */
    private static final double MIN_FUEL_BUDGET = 1.0;
    private static final double FUEL_STEP = 1.0;
    private static final double MAX_FUEL_BUDGET = 1000.0;
    /**
     * onResume uses this when the bundle holds no saved zoom. ZOOMLEVEL_FAR and ZOOMLEVEL_NEAR are
     * used by setViewForCoordinatesAndCenterLocation for zero and one coordinates.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 12;
    private static final int ZOOMLEVEL_FAR = 7;
    private static final int ZOOMLEVEL_NEAR = 11;
    /**
     * Delay before a posted animation runs: 500 ms normally, and 0 when the build type is
     * espresso, so instrumented tests don't wait.
     */
    private static final long ANIMATE_TIMEOUT =
            BuildConfig.BUILD_TYPE.equals("espresso") ? 0 : TimeUnit.MILLISECONDS.toMillis(500);
    private static final double TEST_FUEL_BUDGET = 10.0;
    private static final double TEST_FUEL_CONSUMPTION = 10.0;

    private static final double TEST_SPEED = 10.0;
    /**
     * A heading change must be larger than this many degrees to trigger a redraw. Smaller changes
     * still update the chevron's heading.
     */
    private static final int COMPASS_ACCURACY = 3;

    /**
     * Checked for null in the constructor. It is passed to every chevron created here and receives
     * the bundles from resetMarker.
     */
    private final MapViewModel mapViewModel;
    private final MapFragmentContract.UserActions mMapFragmentContractUserActions;
    private final LayersManager mLayerManager;
    private final CompassHandler mCompassHandler;

    /**
     * Records GenericPointMarkers by type and coordinates. Every add or remove through this view
     * updates both the tracker and the map, so the two stay in step.
     */
    private MarkerTracker mMarkerTracker = new MarkerTracker();
    /**
     * Holds the last LKCP marker passed to addGenericMarker. It is cleared only by
     * removeMarker(MarkerType.LKCP).
     */
    private Optional<GenericPointMarker> carPointMarker = Optional.absent();
    /**
     * Null until the first updateChevron call creates it. After that it is moved in place rather
     * than replaced.
     */
    private ChevronPointMarker mChevronPointMarker;

    /**
     * Passed to each marker from addGenericMarker and to the chevron, so markers can ask this view
     * to animate, remove them or reset.
     */
    private MapControl mapControlHandler = new ONAMapControl();
    /**
     * Both animation runnables are posted here. removeCallbacks cancels them by instance, which
     * works because each runnable is a single reused object.
     */
    private final Handler handler = new Handler();
    /**
     * Reused instances: their target field is overwritten before each post, so at most one
     * animation of each kind can be pending.
     */
    private final AnimateToCoordinatesRunnable animateToCoordinatesRunnable = new AnimateToCoordinatesRunnable();
    private final AnimateToMarkerRunnable animateToMarkerRunnable = new AnimateToMarkerRunnable();

    private boolean mTestSupportEnabled;
    /**
     * Heading that caused the last redraw. New compass readings are compared against it.
     */
    private int mCompassDegrees = 0;

    /**
     * Registered in onResume and unregistered in onPause, so heading updates arrive only while the
     * view is resumed.
     */
    private final CompassHandler.CompassCallback mCompassCallback = new CompassHandler.CompassCallback() {
        @Override
        public void azimuthChanged(int degrees) {
            if (mChevronPointMarker != null) {
                // The heading is stored on every event, so the next redraw, whatever its cause,
                // shows the latest value.
                mChevronPointMarker.setDegrees(degrees);
                // only refresh when the azimuth degrees shift significantly
                if (Math.abs(degrees - mCompassDegrees) > COMPASS_ACCURACY) {
                    mCompassDegrees = degrees;
                    postInvalidate();
                }
            }
        }

        @Override
        public void accuracyChanged(int meters) {
            // no action
        }
    };
    private double mFuelBudget = TEST_FUEL_BUDGET;
    /**
     * Icon for the plain TTMarkers created by addMarkerAt.
     */
    private final Drawable view = getDefaultTrafficIcon();

    /**
     * Vertices from the last reachable-range response. Null until one arrives. buildSpiderPath
     * reads it on every draw.
     */
    private List<Coordinates> mSpiderCoordinates;

    /**
     * Only location updates from the provider with this name reach the map. While it is null,
     * String.equals(null) is false, so non-null-provider updates are dropped.
     */
    private String mCurrentLocationProvider;
    private SpiderReachableRangeNavkitWorkerHelper mSpiderHelper;
    /**
     * Pixel insets subtracted from the view's edges by getMapCoordinateBoxWithPadding. They are
     * set together through setPaddings.
     */
    private int topPadding;
    private int rightPadding;
    private int bottomPadding;
    private int leftPadding;

    /**
     * A copy of the chevron, rebuilt on each draw and used only as a coordinate-to-screen
     * projector, so the visible chevron is never moved for this.
     */
    private ChevronPointMarker mPointMarkerForPosCalculation;
    /**
     * These exist only in espresso builds. testViews is created in the constructor, and
     * testContainer is created when onResume calls setTestSupportEnabled(true).
     */
    private LinearLayout testContainer;
    private Map<TTMarker, View> testViews;

    /**
     * Gives markers a route back into this view: their animate, remove and reset requests go
     * through here.
     */
    private class ONAMapControl implements MapControl {
        @Override
        public void animateTo(GenericPointMarker marker) {
            // The single-argument form uses the standard ANIMATE_TIMEOUT delay.
            animateTo(marker, ANIMATE_TIMEOUT);
        }

        @Override
        public void animateTo(GenericPointMarker marker, long delay) {
            animateToMarker(marker, delay);
        }

        @Override
        public void removeMarker(GenericPointMarker marker) {
            // The outer this is needed to reach the map's TTMarker removal. The tracker entry is
            // then removed as well, so the tracker never keeps a marker that is no longer on the
            // map.
            ONATTMapView.this.removeMarker(marker);
            mMarkerTracker.removeMarkerByTypeAndCoordinates(marker.getLocation(), marker.getCreateType());
        }

        @Override
        public void resetMarker(Bundle b) {
            // Adds the current zoom and centre under the same keys onPause uses, then hands the
            // bundle to the view model.
            b.putInt(MAP_BUNDLE_ZOOM_LEVEL, getZoom());
            b.putParcelable(MAP_BUNDLE_CENTRE_LOCATION, getMapCenter());
            mapViewModel.resetMarker(b);
        }
    }

    /**
     * Package-private so the compass handler can be injected. The public constructor supplies a
     * CompassHandlerTypeOrientation.
     */
    ONATTMapView(Context ctx,
                 MapViewModel mapViewModel,
                 MapFragmentContract.UserActions userActions,
                 CompassHandler compassHandler) {
        super(ctx);
        Preconditions.checkNotNull(mapViewModel);
        this.mapViewModel = mapViewModel;

        mMapFragmentContractUserActions = userActions;


        // testViews is created only for espresso builds. addMarker and removeMarker touch it only
        // while mTestSupportEnabled, which onResume sets from the same build check.
        if (isTestingBuild()) {
            testViews = new HashMap<>();
        }
        mLayerManager = new MapLayerManager(this);
        mCompassHandler = compassHandler;
    }

    public ONATTMapView(Context ctx,
                        MapViewModel mapViewModel,
                        MapFragmentContract.UserActions userActions) {
        this(ctx, mapViewModel, userActions, new CompassHandlerTypeOrientation(ctx));
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Fixes whose provider name differs from the selected one are ignored, so only the chosen
        // source moves the map's own location.
        if (location.getProvider().equals(mCurrentLocationProvider)) {
            super.onLocationChanged(location);
        }
    }

    /**
     * Cancels pending animations and the address listener, and stops compass updates before state
     * is saved. The chevron key is written only when a chevron exists, so a missing key tells
     * onResume to skip creating one. GPS display and traffic are switched off here and turned back
     * on by onResume.
     */
    public void onPause(Bundle instanceDataStorage) {
        Preconditions.checkNotNull(instanceDataStorage);
        trimCache();
        animateStop();
        mCompassHandler.unregister();

        instanceDataStorage.putInt(MAP_BUNDLE_ZOOM_LEVEL, getZoom());
        instanceDataStorage.putParcelable(MAP_BUNDLE_CENTRE_LOCATION, getMapCenter());

        if (mChevronPointMarker != null) {
            instanceDataStorage.putParcelable(MAP_BUNDLE_CHEVRON_LOCATION, mChevronPointMarker.getLocation());
        }
        setShowGPSLocation(false);
        setTrafficEnabled(false);
    }

    public void setFuelBudget(double budget) {
        if (budget != mFuelBudget) {
        }
    }

    public void decreaseFuel() {
        // Example: a budget of 1.0 minus a step of 1.0 gives 0.0, which is below the minimum and
        // is clamped back to 1.0.
        double newValue = mFuelBudget - FUEL_STEP;
        if (newValue < MIN_FUEL_BUDGET) {
            newValue = MIN_FUEL_BUDGET;

        }
        setFuelBudget(newValue);
    }

    public void increaseFuel() {
        // Example: 1000.0 plus 1.0 gives 1001.0, which is clamped to MAX_FUEL_BUDGET, 1000.0.
        double newValue = mFuelBudget + FUEL_STEP;
        if (newValue > MAX_FUEL_BUDGET) {
            newValue = MAX_FUEL_BUDGET;
        }
        setFuelBudget(newValue);
    }

    public void onResume(Bundle instanceDataStorage) {
        // Reads what onPause stored. A missing zoom falls back to DEFAULT_ZOOM_LEVEL, and a
        // missing centre falls back to DefaultCenterLocation further down.
        int zoomLevel = instanceDataStorage.getInt(MAP_BUNDLE_ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL);
        Coordinates centreCoordinates = instanceDataStorage.getParcelable(MAP_BUNDLE_CENTRE_LOCATION);
        Coordinates chevronLocation = instanceDataStorage.getParcelable(MAP_BUNDLE_CHEVRON_LOCATION);

        mCompassHandler.register(mCompassCallback);
        // Test support is set before setShowGPSLocation(true) below, so in espresso builds the
        // override keeps GPS display off.
        setTestSupportEnabled(isTestingBuild());
        setZoomEnabled(true);
        setMapZoom(zoomLevel);
        setTrafficEnabled(true);

        if (chevronLocation != null) {
            // The restored chevron is marked INACCURATE because the saved position comes from
            // before the pause. GPS display is enabled only when a previous chevron existed.
            updateChevron(chevronLocation, CombinedLocationProvider.INACCURATE);
            setShowGPSLocation(true);
        }

        Coordinates centre = DefaultCenterLocation.INSTANCE.getCenterLocation();

        setMapCenter(centreCoordinates == null ? centre : centreCoordinates);

        invalidate();
    }

    /**
     * Needs mPointMarkerForPosCalculation, which buildSpiderPath assigns before the first call.
     * The helper is placed at the coordinate, and the centre of its on-screen rectangle is
     * returned.
     */
    private Point coordToPoint(Coordinates coord) {
        mPointMarkerForPosCalculation.setLocation(coord, 0.1f);
        Rect rect = mPointMarkerForPosCalculation.getPositionInScreen();
        return new Point(rect.centerX(), rect.centerY());
    }

    void addMarkerAt(Coordinates coord) {
        // The anchor (0.5, 0.5) centres the icon on the coordinate, and this view is passed as the
        // listener.
        TTMarker testMarker = new TTMarker(view, coord,
                new SDKUtils.PointDouble(0.5, 0.5), this);
        addMarker(testMarker);
    }

    @Override
    public void setShowGPSLocation(boolean showGpsLocation) {
        // While test support is on, GPS display is forced off whatever the argument, including the
        // call made from onResume.
        if (mTestSupportEnabled) {
            super.setShowGPSLocation(false);
        } else {
            super.setShowGPSLocation(showGpsLocation);
        }
    }

    public LayersManager getLayerManager() {
        return mLayerManager;
    }

    /**
     * The first call creates the chevron. Later calls move it only when the new point is at least
     * DIST_IN_METERS_TO_UPDATE_LOCATION away. Example: a 3 m shift is ignored, and the old
     * accuracy is kept too. A 7 m shift updates both location and accuracy.
     */
    void updateChevron(Coordinates location, float accuracy) {
        boolean locationChanged = true;
        if (mChevronPointMarker != null) {
            // These Location objects exist only to use distanceTo, which gives the distance in
            // meters. The empty provider name plays no part.
            Location newLocation = new Location("");
            newLocation.setLatitude(location.latitude);
            newLocation.setLongitude(location.longitude);
            Location chevronPointMarkerLocation = new Location("");
            chevronPointMarkerLocation.setLatitude(mChevronPointMarker.getLocation().latitude);
            chevronPointMarkerLocation.setLongitude(mChevronPointMarker.getLocation().longitude);

            if (newLocation.distanceTo(chevronPointMarkerLocation) < DIST_IN_METERS_TO_UPDATE_LOCATION) {
                locationChanged = false;
            } else {
                mChevronPointMarker.setLocation(location, accuracy);
            }
        } else {
            // A tap on the new chevron animates the camera to it. It receives the shared map
            // control and becomes the map's location marker.
            mChevronPointMarker = new ChevronPointMarker(location,
                    mapViewModel,
                    mMapFragmentContractUserActions, new MarkerCallback() {
                @Override
                public void markerTapped(GenericPointMarker marker) {
                    animateToMarker(marker);
                }
            }, accuracy);
            mChevronPointMarker.setMapControl(mapControlHandler);
            setLocationMarker(mChevronPointMarker);
        }
    }

    private void requestSpiderRange() {
        if (mChevronPointMarker != null) {
        }
    }

    void updateChevronAsInaccurate() {
        // The chevron keeps its position but is flagged inaccurate, and invalidate redraws it in
        // that state. Without a chevron nothing happens.
        if (mChevronPointMarker != null) {
            mChevronPointMarker.markAsInaccurate();
            invalidate();
        }
    }

    public ChevronPointMarker getChevronPointMarker() {
        return mChevronPointMarker;
    }

    public Optional<GenericPointMarker> getCarPointMarker() {
        return carPointMarker;
    }


    /**
     * Open balloons are closed before the marker fetches its address. The animate flag is passed
     * straight to the marker's request.
     */
    private void prepareMarkerDataAndCenter(GenericPointMarker marker, boolean animate) {
        closeAllBalloons();
        marker.requestAddressFromCoordinates(animate);
    }

    @Override
    public void addMarkers(ArrayList<TTMarker> markers) {
        super.addMarkers(markers);
    }

    @Override
    public void removeMarkers(ArrayList<TTMarker> markers) {
        super.removeMarkers(markers);
    }

    @Override
    public void addMarker(TTMarker marker) {
        // In test mode, each GenericPointMarker also gets a button in testContainer. It is stored
        // in testViews under the marker so removeMarker can find it again.
        super.addMarker(marker);

        if (mTestSupportEnabled) {
            if (marker instanceof GenericPointMarker) {
                final View testView = createTestView(marker);
                testViews.put(marker, testView);
                testContainer.addView(testView);
                testContainer.invalidate();
            }
        }
    }

    @Override
    public void removeMarker(TTMarker marker) {
        super.removeMarker(marker);

        if (mTestSupportEnabled) {
            // The test button is found through the HashMap, by the marker's equals and hashCode,
            // and is then removed from the container.
            View testView = testViews.remove(marker);
            testContainer.removeView(testView);
            testContainer.invalidate();
        }
    }

    /**
     * Rebuilt on every draw because screen positions change with pan and zoom. It needs at least
     * two points. Example: three coordinates give a moveTo to the first, lineTo calls to the
     * second and third, and close draws back to the first, forming a triangle.
     */
    private void buildSpiderPath(Canvas canvas) {
        if (mSpiderCoordinates == null || mSpiderCoordinates.size() < 2) {
            return;
        }
        mSpiderPoints.clear();
        mSpiderPath.reset();

        // A fresh copy of the chevron is made each draw. It is parented to this view so
        // coordToPoint reads positions from this map's current projection.
        mPointMarkerForPosCalculation = new ChevronPointMarker(mChevronPointMarker);
        mPointMarkerForPosCalculation.setParent(this);

        Coordinates previous = mSpiderCoordinates.get(0);

        Point point = coordToPoint(previous);
        mSpiderPoints.add(point);
        mSpiderPath.moveTo(point.x, point.y);
        for (int i = 1; i < mSpiderCoordinates.size(); ++i) {
            Coordinates event = mSpiderCoordinates.get(i);
            point = coordToPoint(event);
            mSpiderPoints.add(point);
            mSpiderPath.lineTo(point.x, point.y);
        }
        mSpiderPath.close();
    }

    /**
     * Stores the new vertices and schedules a redraw, so the next onDraw rebuilds the outline.
     * postInvalidate allows the response to arrive on any thread.
     */
    private final Response.Listener<SpiderReachRangeResponse> mSpiderResponseListener
            = new Response.Listener<SpiderReachRangeResponse>() {
        @Override
        public void onResponse(SpiderReachRangeResponse response) {
            mSpiderCoordinates = response.getPoints();
            postInvalidate();
        }
    };

    /**
     * Errors are only logged. mSpiderCoordinates keeps its previous value, so the last outline is
     * still drawn.
     */
    private final Response.ErrorListener mSpiderErrorListener = error -> Log.e(TAG,
            "ONATTMapView.mSpiderErrorListener.onErrorResponse():\n" + error);

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is rebuilt for the current viewport before the base class draws the frame.
        buildSpiderPath(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void addGeometricLayer(TTGeometricLayer layer) {
        super.addGeometricLayer(layer);
        // Only a CarRouteLayer triggers a traffic refresh. Other geometric layers are added
        // without one.
        if (layer instanceof CarRouteLayer) {
            refreshTraffic();
        }
    }

    @Override
    public void removeGeometricLayer(TTGeometricLayer layer) {
        super.removeGeometricLayer(layer);
    }

    private View createTestView(final TTMarker marker) {
        // The button's label is the marker's test name, with "[FAV] " added for FAVORITE, HOME and
        // WORK types.
        final Button markerButton = (Button) LayoutInflater.from(getContext()).inflate(
                R.layout.test_button_template, null);
        if (marker instanceof GenericPointMarker) {
            if (((GenericPointMarker) marker).isTypeOf(MarkerType.FAVORITE)
                    || ((GenericPointMarker) marker).isTypeOf(MarkerType.HOME)
                    || ((GenericPointMarker) marker).isTypeOf(MarkerType.WORK)) {
                markerButton.setText("[FAV] "
                        + ((GenericPointMarker) marker).getTestName());
            } else {
                markerButton.setText(((GenericPointMarker) marker).getTestName());
            }
        }

        // A click is passed to the marker's listener as a tap, so tests can tap map markers
        // through ordinary views. A marker without a listener ignores the click.
        markerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTMarkerListener markerListener = marker.getListener();
                if (markerListener != null) {
                    markerListener.markerTapEvent(marker);
                }
            }
        });

        return markerButton;
    }

    /**
     * Converts the padded corners of the view into coordinates. Example: a 1080x1920 view with
     * paddings top 100, right 50, bottom 200, left 50 gives screen points (50,100) and
     * (1030,1720).
     */
    public CoordinatesBox getMapCoordinateBoxWithPadding() {

        final Point p1 = new Point(0 + leftPadding, 0 + topPadding);
        final Coordinates c1 = convertScreenPointToCoordinates(p1);
        final Point p2 = new Point(getWidth() - rightPadding, getHeight() - bottomPadding);
        final Coordinates c2 = convertScreenPointToCoordinates(p2);

        return new CoordinatesBox(c1, c2);
    }

    public void setPaddings(int top, int right, int bottom, int left) {
        topPadding = top;
        rightPadding = right;
        bottomPadding = bottom;
        leftPadding = left;
    }

    /**
     * Returns the middle of the list's bounding box, not the average of the points. A null or
     * empty list gives the default centre, and a single point is returned as is. Example:
     * latitudes 10, 20 and 14 give min 10 and max 20, so the centre latitude is 20 − (20 − 10)/2 =
     * 15.
     */
    public Coordinates getCenterCoordinates(List<Coordinates> coordinates) {
        Coordinates centre;

        if (coordinates == null || coordinates.size() == 0) {
            centre = DefaultCenterLocation.INSTANCE.getCenterLocation();
        } else if (coordinates.size() == 1) {
            centre = coordinates.get(0);
        } else {
            double minLat = coordinates.get(0).getLat();
            double maxLat = coordinates.get(0).getLat();
            double minLon = coordinates.get(0).getLon();
            double maxLon = coordinates.get(0).getLon();

            for (int ii = 1; ii < coordinates.size(); ++ii) {
                double lat = coordinates.get(ii).getLat();
                double lon = coordinates.get(ii).getLon();

                if (minLat > lat)
                    minLat = lat;
                if (maxLat < lat)
                    maxLat = lat;
                if (minLon > lon)
                    minLon = lon;
                if (maxLon < lon)
                    maxLon = lon;
            }

            double centreLat = maxLat == minLat ? maxLat : maxLat - (maxLat - minLat) / 2.0;
            double centreLon = maxLon == minLon ? maxLon : maxLon - (maxLon - minLon) / 2.0;

            centre = new Coordinates(centreLat, centreLon);
        }

        return centre;
    }

    /**
     * coordinates must be non-null. Zero points give the far zoom and one point gives the near
     * zoom, both at centreLocation. For more points a box symmetric about the centre is fitted.
     * Example: centre (50,10) with points (51,10.5) and (49.5,9) gives largest offsets of 1 in
     * latitude and 1 in longitude, so the box corners are (51,9) and (49,11).
     */
    public void setViewForCoordinatesAndCenterLocation(List<Coordinates> coordinates, Coordinates centreLocation) {
        if (coordinates.size() == 0) {
            setMapZoom(ZOOMLEVEL_FAR);
            setMapCenter(centreLocation);
            invalidate();
        } else if (coordinates.size() == 1) {
            setMapZoom(ZOOMLEVEL_NEAR);
            setMapCenter(centreLocation);
            invalidate();
        } else {
            double mostLonDiffFromCenter = 0;
            double mostLatDiffFromCenter = 0;
            for (Coordinates coordinate : coordinates) {
                double diffLon = Math.abs(coordinate.getLon() - centreLocation.getLon());
                double diffLat = Math.abs(coordinate.getLat() - centreLocation.getLat());

                if (diffLat > mostLatDiffFromCenter) {
                    mostLatDiffFromCenter = diffLat;
                }

                if (diffLon > mostLonDiffFromCenter) {
                    mostLonDiffFromCenter = diffLon;
                }
            }

            final Coordinates boundingBoxA = new Coordinates(
                    centreLocation.getLat() + mostLatDiffFromCenter,
                    centreLocation.getLon() - mostLonDiffFromCenter);

            final Coordinates boundingBoxB = new Coordinates(
                    centreLocation.getLat() - mostLatDiffFromCenter,
                    centreLocation.getLon() + mostLonDiffFromCenter);

            // Posted to the view's message queue, so the zoom fit runs later on the view's thread
            // instead of inside this call.
            post(new Runnable() {
                @Override
                public void run() {
                    adjustMapZoomToCoordinates(boundingBoxA, boundingBoxB);
                }
            });
        }
    }

    /**
     * The tracker decides between ADD and REPLACE. ADD puts the marker on the map. REPLACE first
     * takes the old marker off the map, and also drops its unique-type tracker entry if it was
     * temporary, before adding the new one. For any other result the map is left unchanged, but
     * the current marker still receives the map control. An LKCP marker is recorded as the car
     * marker whatever the result.
     */
    public MarkerTracker.AddResult addGenericMarker(GenericPointMarker marker) {
        MarkerTracker.AddResult result;
        result = mMarkerTracker.addMarker(marker);
        if (marker.getCreateType() == MarkerType.LKCP) {
            carPointMarker = Optional.of(marker);
        }
        if (result.type == MarkerTracker.AddType.ADD) {
            addMarker(result.getCurrentMarker());
        } else if (result.type == MarkerTracker.AddType.REPLACE) {
            removeMarker(result.getOldMarker());
            if (result.getOldMarker().isTemporary()) {
                mMarkerTracker.removeMarkerByUniqueType(result.getOldMarker().getCreateType());
            }
            addMarker(result.getCurrentMarker());
        }
        result.getCurrentMarker().setMapControl(mapControlHandler);
        return result;
    }

    public void addGenericMarker(GenericPointMarker marker, boolean center) {
        // The SELECTED marker is removed first. After adding, balloons are closed, the marker's
        // address is requested using the center flag, and the view is redrawn.
        removeSelectedMarker();
        MarkerTracker.AddResult result = addGenericMarker(marker);
        prepareMarkerDataAndCenter(result.getCurrentMarker(), center);

        invalidate();
    }

    public void removeSelectedMarker() {
        // The marker is removed from the tracker and then from the map. If no SELECTED marker is
        // tracked, nothing changes.
        Optional<GenericPointMarker> selectedMarker = mMarkerTracker.removeMarkerByUniqueType(MarkerType.SELECTED);
        if (selectedMarker.isPresent()) {
            removeMarker(selectedMarker.get());
        }
    }

    public Optional<GenericPointMarker> getMarker(MarkerType type) {
        return mMarkerTracker.getMarkerByUniqueType(type);
    }

    public Optional<GenericPointMarker> getMarker(Coordinates coord, MarkerType type) {
        return mMarkerTracker.getMarkerByTypeAndCoordinates(coord, type);
    }

    public void removeMarker(MarkerType type) {
        // Removing an LKCP marker also clears carPointMarker. The view is redrawn even when
        // nothing was removed.
        Optional<GenericPointMarker> markerToRemove = mMarkerTracker.removeMarkerByUniqueType(type);
        if (markerToRemove.isPresent()) {
            removeMarker(markerToRemove.get());
            if (type == MarkerType.LKCP) {
                carPointMarker = Optional.absent();
            }
        }
        invalidate();
    }

    public void removeAllMarkers(MarkerType type) {
        // Every marker of this type is removed from the tracker, then each is taken off the map.
        Collection<GenericPointMarker> markers2Remove = mMarkerTracker.removeAllMarkersByType(type);
        for (GenericPointMarker marker : markers2Remove) {
            removeMarker(marker);
        }
        invalidate();
    }

    /**
     * Enabling adds a vertical, wrap-content container with a 15 px left inset to this view and
     * hides GPS display. Disabling removes the container only if one was created.
     */
    private void setTestSupportEnabled(boolean enabled) {
        mTestSupportEnabled = enabled;
        if (enabled) {
            testContainer = new LinearLayout(getContext());
            testContainer.setOrientation(LinearLayout.VERTICAL);
            testContainer.setPadding(15, 0, 0, 0);

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            testContainer.setLayoutParams(layoutParams);
            _addView(testContainer);
            setShowGPSLocation(false);
        } else if(testContainer != null) {
            _removeView(testContainer);
        }
    }
    private static boolean isTestingBuild() {
        return BuildConfig.BUILD_TYPE.equals("espresso");
    }
    
    /**
     * Animates in two stages. If the balloon already shows the final address, the camera goes
     * straight to the marker with zoom-out restricted. Otherwise it first pans to the coordinates,
     * then waits for the address callback to finish the move. Markers that are not visible are
     * ignored. animateToMarker sets the marker field before each post.
     */
    private class AnimateToMarkerRunnable implements Runnable, GenericPointMarker.OnFinalAddressDisplayedListener {

        private GenericPointMarker marker;
        private boolean waitingForFinalAddressDisplayed = false;

        @Override
        public void run() {
            if (marker.isVisible()) {
                if (marker.isFinalAddressDisplayed() && marker.isBalloonShown()) {
                    restrictZoomOut(true);
                    animateTo(marker);
                } else {
                    final Coordinates coordinates = marker.getLocation();
                    if (coordinates != null) {
                        animateTo(coordinates.getLat(), coordinates.getLon());
                        //wait for address displayed
                        marker.setOnFinalAddressDisplayedListener(this);
                        waitingForFinalAddressDisplayed = true;
                    }
                }
            }
        }

        @Override
        public void finalAddressDisplayed(GenericPointMarker marker) {
            // Acts only while waiting. A callback for a different marker does not move the camera,
            // and in every case the listener is detached afterwards.
            if (waitingForFinalAddressDisplayed) {
                if (marker.equals(this.marker)) {
                    animateTo(marker);
                }
                //not waiting for final address anymore
                resetOnFinalAddressDisplayedListener();
            }
        }

        /**
         * Detaches this object from the current target and stops waiting. Both animateStop and the
         * address callback rely on it.
         */
        public void resetOnFinalAddressDisplayedListener() {
            if (marker != null) {
                marker.setOnFinalAddressDisplayedListener(null);
            }
            waitingForFinalAddressDisplayed = false;
        }
    }

    /**
     * Pans to the coordinates that animateToCoordinates stores just before posting.
     */
    private class AnimateToCoordinatesRunnable implements Runnable {
        private Coordinates coordinates;

        @Override
        public void run() {
            animateTo(coordinates.getLat(), coordinates.getLon());
        }
    }

    public void animateToMarker(GenericPointMarker marker) {
        animateToMarker(marker, ANIMATE_TIMEOUT);
    }

    /**
     * Closes balloons and shows the marker's balloon only for CENTER_ON_ADDRESS_BALLOON. It then
     * cancels both pending runnables and posts the marker animation after the given delay.
     */
    private void animateToMarker(GenericPointMarker marker, long timeout) {
        closeAllBalloons();
        boolean markerShouldOpenBalloon = marker.getCreationBehave() ==
                GenericPointMarker.CreationBehave.CENTER_ON_ADDRESS_BALLOON;
        marker.setShowBalloon(markerShouldOpenBalloon);

        animateToMarkerRunnable.marker = marker;
        removeCallbacks();
        handler.postDelayed(animateToMarkerRunnable, timeout);
    }

    public void animateToCoordinates(Coordinates coordinates) {
        // Cancels any pending marker or coordinate animation before posting the pan, so only the
        // newest request runs.
        animateToCoordinatesRunnable.coordinates = coordinates;
        removeCallbacks();
        handler.postDelayed(animateToCoordinatesRunnable, ANIMATE_TIMEOUT);
    }

    public void animateToCurrentLocation() {
        Log.d(TAG, "MapFragment: setMapCenterToCurrentLocation()");

        // Does nothing until updateChevron has created a chevron.
        if (mChevronPointMarker != null) {
            animateToCoordinates(mChevronPointMarker.getLocation());
        }
    }

    public void animateToCarLocation() {
        Log.d(TAG, "MapFragment: setMapCenterToCarLocation()");

        // Does nothing unless an LKCP marker was added through addGenericMarker and not since
        // removed.
        if (carPointMarker.isPresent()) {
            animateToCoordinates(carPointMarker.get().getLocation());
        }
    }

    public void animateStop() {
        // Detaching the address listener first stops a late address callback from restarting a
        // cancelled animation.
        animateToMarkerRunnable.resetOnFinalAddressDisplayedListener();
        removeCallbacks();
    }

    public void setCurrentLocationProvider(String provider) {
        // onLocationChanged compares each update's provider name against this value.
        mCurrentLocationProvider = provider;
    }

    /**
     * Both runnables are cancelled together, so at most one camera animation is ever pending.
     */
    private void removeCallbacks() {
        handler.removeCallbacks(animateToMarkerRunnable);
        handler.removeCallbacks(animateToCoordinatesRunnable);
    }
}
