/*
 * Plans car and pedestrian routes through the RouteManager that MyDriveServices returns, against
 * NavKitWorkerStandIn started on its proxy port. It checks the route geometry, the summary and the
 * formatted values built from them, the error and cleared paths, and that the LocationManager
 * forwards fixes only while a listener is registered. setUp installs a Dagger managers component
 * built from the test application, then creates MyDriveServices and registers a Recorder. The
 * Recorder logs each RouteManager callback as a short event name. Tests drain the main looper in
 * await() until a route or error event arrives, then compare the event list as a string to pin the
 * callback order.
 */
package com.obsatro.mydrive.managers;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.commons.map.NKWPoint;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.commons.format.TimeOffsetFormatter;
import com.obsatro.mydrive.dagger.components.DaggerManagersComponentProvider_ManagersComponent;
import com.obsatro.mydrive.dagger.components.ManagersComponentProvider;
import com.obsatro.mydrive.dagger.modules.ManagersModule;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingNavkitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.Summary;

import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.navkitworker.NavKitWorkerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car and pedestrian routes planned through the route manager MyDriveServices hands out, against the stand-in;
 * the position its location manager hands out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ManagersTest.VolleyApplication.class)
public class ManagersTest {

    /** the application's part the NavKit worker requester uses: its Volley queue (MyDriveApplication's) */
    public static class VolleyApplication extends Application implements VolleyCommunication {
        /**
         * Created on the first getRequestQueue call and reused after that.
         */
        private RequestQueue mQueue;

        @Override
        public RequestQueue getRequestQueue() {
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(this);
            }
            return mQueue;
        }
    }

    /**
     * Route ends are compared with these constants by equals, and the nearest points by distance.
     */
    private static final Coordinates DAMRAK = new Coordinates(52.37631, 4.89752);
    private static final Coordinates RIJKSMUSEUM = new Coordinates(52.35998, 4.88523);

    private NavKitWorkerStandIn mStandIn;
    private MyDriveServices mServices;
    private RouteManager mRouteManager;
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Started before the route manager exists and stopped in tearDown after the Recorder is
        // removed.
        mStandIn = NavKitWorkerStandIn.start(NavKitWorkerStandIn.PROXY_PORT);
        final Context context = RuntimeEnvironment.getApplication();
        // this test's application in the managers' component, as the app's first use would make it
        ManagersComponentProvider.setManagersComponent(DaggerManagersComponentProvider_ManagersComponent.builder()
                .managersModule(new ManagersModule(context)).build());
        // Built only after the managers component above is in place.
        mServices = new MyDriveServices(context);
        mRouteManager = mServices.getRouteManager();
        // Each test gets a fresh Recorder, registered here and unregistered in tearDown, so it
        // sees only that test's callbacks.
        mRouteManager.register(mRecorder);
    }

    @After
    public void tearDown() throws Exception {
        mRouteManager.unregister(mRecorder);
        mStandIn.stop();
    }

    @Test
    public void carAndPedestrianRoutes() {
        final CalculateRouteResponse car = plan(RoutingQueryBuilder.TravelMode.CAR);
        assertEquals(RoutingQueryBuilder.TravelMode.CAR, car.getType());
        assertEquals(RIJKSMUSEUM, car.getEndOfPath());
        assertEquals(DAMRAK, car.getBeginningOfPath());
        assertEquals("Rijksmuseum", car.getRouteAddress());
        final NKWPoint start = RoutingNavkitWorkerHelper.getStartPoint(car);
        final NKWPoint end = RoutingNavkitWorkerHelper.getEndPoint(car);
        // The first and last points of the route must lie within 2 of the requested ends, as
        // MapUtils.getDistance measures it.
        assertTrue(MapUtils.getDistance(start.getLatitude(), start.getLongitude(), DAMRAK.latitude, DAMRAK.longitude) < 2);
        assertTrue(MapUtils.getDistance(end.getLatitude(), end.getLongitude(), RIJKSMUSEUM.latitude, RIJKSMUSEUM.longitude) < 2);

        // what the traffic information bar shows: length along the drawn line, travel time up to the arrival
        final Summary summary = car.getRoutes().get(0).getSummary();
        // The tolerance is 1% of the reported length: a length of 3000 accepts a drawn line
        // between 2970 and 3030.
        assertEquals(lineLength(car), summary.getLengthInMeters(), summary.getLengthInMeters() / 100.0);
        assertTrue(summary.getTrafficDelayInSeconds() >= 0);
        // The travel time must equal the whole seconds between departure and arrival that
        // seconds() computes.
        assertEquals(summary.getTravelTimeInSeconds().intValue(), seconds(summary));
        final Context context = RuntimeEnvironment.getApplication();
        // The formatted travel time uses the "min" unit, and the distance formatted for "NLD" ends
        // in " km".
        assertEquals("min", TimeOffsetFormatter.formatTimeOffset(context, summary.getTravelTimeInSeconds()).getUnits());
        assertTrue(UnitFormatHelper.getDistanceForLocale(context.getResources(), summary.getLengthInMeters(), "NLD")
                .endsWith(" km"));

        final CalculateRouteResponse walk = plan(RoutingQueryBuilder.TravelMode.PEDESTRIAN);
        final Summary walkSummary = walk.getRoutes().get(0).getSummary();
        assertEquals(RoutingQueryBuilder.TravelMode.PEDESTRIAN, walk.getType());
        // A pedestrian route has no traffic delay, covers the same length as the car route and
        // takes more than three times as long.
        assertEquals(0, walkSummary.getTrafficDelayInSeconds().intValue());
        assertEquals(summary.getLengthInMeters(), walkSummary.getLengthInMeters());
        assertTrue(walkSummary.getTravelTimeInSeconds() > 3 * summary.getTravelTimeInSeconds());
    }

    @Test
    public void serverErrorIsReported() {
        // Clearing first puts "cleared" at the head of the log. A latitude of 95 lies outside
        // -90..90, and the test expects it to end in an error with no route.
        mRouteManager.clearRoute(false);
        mRouteManager.planCarRoute(DAMRAK, new Coordinates(95, 4.9), true, null, null,
                RoutingQueryBuilder.TravelMode.CAR);
        await();
        assertEquals("[cleared, start, stopped, error]", mRecorder.events.toString());
        assertTrue(mRecorder.routes.isEmpty());
    }

    @Test
    public void clearedRouteIsDropped() throws Exception {
        // The plan is cleared straight after it is requested. The sleep gives any response time to
        // arrive before the looper is drained, and the log then shows that no route was delivered.
        mRouteManager.updateRouteOrigin(DAMRAK, "Damrak 1");
        mRouteManager.planCarRoute(DAMRAK, RIJKSMUSEUM, true, null, null, RoutingQueryBuilder.TravelMode.CAR);
        mRouteManager.clearRoute(true);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("[origin, start, stopped, cleared]", mRecorder.events.toString());
        assertTrue(mRecorder.routes.isEmpty());

        // a screen registering later sees no route state left
        final Recorder later = new Recorder();
        // A listener registered afterwards receives no replayed callbacks.
        mRouteManager.register(later);
        assertTrue(later.events.isEmpty());
        mRouteManager.unregister(later);
    }

    @Test
    public void positionReachesListeners() {
        final Application application = RuntimeEnvironment.getApplication();
        final LocationManager locationManager = mServices.getLocationManager();
        // Location counts as enabled only once fine location permission is granted.
        assertFalse(locationManager.isLocationEnabled());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(locationManager.isLocationEnabled());

        final List<Location> seen = new ArrayList<>();
        final android.location.LocationListener listener = location -> seen.add(location);
        locationManager.register(listener);
        final android.location.LocationManager system =
                (android.location.LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // The shadow system manager reports the fix, and draining the main looper delivers it; the
        // latest one seen must carry the Damrak latitude.
        shadowOf(system).simulateLocation(fix(DAMRAK));
        ShadowLooper.idleMainLooper();
        assertEquals(DAMRAK.latitude, seen.get(seen.size() - 1).getLatitude(), 1e-9);

        locationManager.unregister(listener);
        // After unregister, a further fix must not change the count.
        final int count = seen.size();
        shadowOf(system).simulateLocation(fix(RIJKSMUSEUM));
        ShadowLooper.idleMainLooper();
        assertEquals(count, seen.size());
    }

    /**
     * Builds a GPS fix at the given coordinates with accuracy 5 and the current time.
     */
    private static Location fix(final Coordinates coordinates) {
        final Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(coordinates.latitude);
        location.setLongitude(coordinates.longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** as MainActivityPresenterBase plans a route to a chosen destination */
    private CalculateRouteResponse plan(final RoutingQueryBuilder.TravelMode mode) {
        // Clearing the events here means each plan is checked against only its own callbacks, and
        // clearRoute(false) adds the leading "cleared".
        mRecorder.events.clear();
        mRouteManager.clearRoute(false);
        // The travel mode comes from mode even though the method is named for cars, and the
        // destination update arrives between start and stopped.
        mRouteManager.planCarRoute(DAMRAK, RIJKSMUSEUM, true, null, null, mode);
        mRouteManager.updateRouteDestination(RIJKSMUSEUM, "Rijksmuseum");
        await();
        assertEquals("[cleared, start, destination, stopped, route]", mRecorder.events.toString());
        // Removing the route leaves the list empty for the next plan.
        return mRecorder.routes.remove(0);
    }

    /**
     * Waits up to 10 seconds, draining the main looper and yielding to other threads. On timeout
     * it returns quietly, so the caller's event assertion fails instead.
     */
    private void await() {
        final long end = System.currentTimeMillis() + 10000;
        while (!mRecorder.events.contains("route") && !mRecorder.events.contains("error")
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }

    /**
     * Sums the distances between consecutive points of the first leg of the first route; fewer
     * than two points give 0.
     */
    private static double lineLength(final CalculateRouteResponse route) {
        final List<NKWPoint> points = route.getRoutes().get(0).getLegs().get(0).getNKWPoints();
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += MapUtils.getDistance(points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude(),
                    points.get(i).getLatitude(), points.get(i).getLongitude());
        }
        return length;
    }

    /**
     * Parses both ISO times and divides their millisecond difference by 1000, truncating. A
     * 10:00:00 departure and a 10:12:30 arrival give 750.
     */
    private static int seconds(final Summary summary) {
        return (int) ((ISODateTimeFormat.dateTimeParser().parseDateTime(summary.getArrivalTime()).getMillis()
                - ISODateTimeFormat.dateTimeParser().parseDateTime(summary.getDepartureTime()).getMillis()) / 1000);
    }

    /**
     * Logs one event name per callback in call order; routes keeps each response from
     * onRouteUpdated.
     */
    private static final class Recorder implements RouteManager.RouteCallbacks {
        final List<String> events = new ArrayList<>();
        final List<CalculateRouteResponse> routes = new ArrayList<>();

        @Override
        public void onRoutePlanningStart() {
            events.add("start");
        }

        @Override
        public void onRoutePlanningStopped() {
            events.add("stopped");
        }

        @Override
        public void onRouteOriginUpdated(final Coordinates originCoordinates, final String originAddress) {
            events.add("origin");
        }

        @Override
        public void onRouteDestinationUpdated(final Coordinates destinationCoordinates, final String destinationAddress) {
            events.add("destination");
        }

        @Override
        public void onRouteUpdated(final CalculateRouteResponse calculateRouteResponse) {
            events.add("route");
            routes.add(calculateRouteResponse);
        }

        @Override
        public void onRouteCleared(final boolean hideMessages) {
            events.add("cleared");
        }

        @Override
        public void onError() {
            events.add("error");
        }
    }
}
