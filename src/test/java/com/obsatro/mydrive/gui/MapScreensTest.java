/*
 * Exercises MainActivity's map screen under Robolectric, with local servers for the navigation
 * worker and the maps, and with the cloud rules from MainScreen. setUp waits for the cloud
 * session, then sends the network offline and online so the app fetches the car's parked position.
 * It then waits until the map fragment shows the LKCP marker. The tests work the screen through
 * helpers: await and run drive the main looper while moving the paused clock forward, tap and
 * click act on a marker and its balloon, and mapView, current and resultList read what is on
 * screen.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.trafficviewer.gui.TrafficInformationBar;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.NavCloudSession;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import standin.maps.MapsStandIn;
import standin.navkitworker.NavKitWorkerStandIn;

/**
 * On the map, the home screen: favourites and the car on the map; a search from the
 * search box; car and walking routes from the phone's position with the traffic information bar; the destination sent to the car (through the
 * cloud) and shared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class MapScreensTest {
    /**
     * The phone's simulated position, the favourite used throughout, and where the cloud reports
     * the car.
     */
    private static final Coordinates DAMRAK = new Coordinates(52.37631, 4.89752);
    private static final Coordinates RIJKSMUSEUM = new Coordinates(52.35998, 4.88523);
    private static final Coordinates CAR = new Coordinates(52.3731, 4.8931);

    private Application mApp;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private NavKitWorkerStandIn mNavKitWorker;
    private MapsStandIn mMaps;

    /**
     * Shared by all tests of the class, while the screen rule is set up again for each test.
     */
    @ClassRule
    public static final ExternalResource CLOUD = MainScreen.cloud();
    @Rule
    public final ExternalResource mScreen = MainScreen.screen();

    @Before
    public void setUp() throws Exception {
        // Each server listens on its fixed port and is stopped in tearDown.
        mNavKitWorker = NavKitWorkerStandIn.start(NavKitWorkerStandIn.PROXY_PORT);
        mMaps = MapsStandIn.start(MapsStandIn.DEFAULT_PORT);
        mApp = RuntimeEnvironment.getApplication();
        // Fine location is granted up front, so the map can follow the phone's simulated GPS
        // position.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mController = MainScreen.start(mApp, new Intent());
        mMain = mController.get();
        // where the car was parked, in the cloud; the phone asks for it when it comes online
        MainScreen.otherDevice(mApp.getString(R.string.aivi_headunit_id), "Car").setCurrentDeviceCoordinates(
                new com.obsatro.navcloud.client.domain.Coordinates((int) (CAR.latitude * 1E6), (int) (CAR.longitude * 1E6)));
        // The sticky NavCloudSession event appears once a cloud session exists; the network change
        // below comes only after it. The car's coordinates above are microdegree ints, so 52.3731
        // becomes about 52 373 100.
        final CloudSynchronizationManager sync = NavCloudHelper.getInstance(mApp).getCloudSynchronizationManager();
        await(() -> sync.getCloudEventBus().getStickyEvent(NavCloudSession.class) != null);
        // Offline first, so the online state that follows is a change from offline to online,
        // whatever state was posted before.
        StickyEventBusRegistry.get("ModelEventBus").post(new NetworkConnectionState(false));
        StickyEventBusRegistry.get("ModelEventBus").post(new NetworkConnectionState(true));
        // Ready once the map fragment is in the content frame, its map view is in the placeholder,
        // and the LKCP marker has arrived.
        await(() -> current() instanceof MapFragment && mapView() != null && mapView().getMarker(MarkerType.LKCP).isPresent());
    }

    @After
    public void tearDown() throws Exception {
        // Stopped in the reverse order of their start.
        mMaps.stop();
        mNavKitWorker.stop();
    }

    @Test
    public void favouritesAndTheCarOnTheMapAndTheDestinationSentToTheCarAndShared() throws Exception {
        // A favourite added through the sync manager must show up as a FAVORITE marker at its
        // coordinates.
        NavCloudHelper.getInstance(mApp).getCloudSynchronizationManager().addFavorite(
                CloudSynchronizationManager.FavoriteType.REGULAR, RIJKSMUSEUM, "Museumstraat 1", "Museum");
        final ONATTMapView map = mapView();
        await(() -> map.getMarker(RIJKSMUSEUM, MarkerType.FAVORITE).isPresent());
        // The LKCP marker sits where the cloud said the car is.
        assertEquals(CAR, map.getMarker(MarkerType.LKCP).get().getLocation());
        // the map fills the screen below the action bar
        final View content = mMain.findViewById(R.id.content_frame);
        // Width and height must both match the content frame, and the height must not be zero.
        assertTrue("map " + map.getWidth() + "x" + map.getHeight(), map.getHeight() > 0
                && map.getWidth() == content.getWidth() && map.getHeight() == content.getHeight());
        // a touch of the map shows "centre on me" beside "centre on the car", each where it can be tapped
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // With the down before it at the same point and time, this completes a short tap at (100,
        // 100).
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        run();
        final View me = mMain.findViewById(R.id.iv_center_map);
        final View car = mMain.findViewById(R.id.iv_center_car);
        final Rect meArea = new Rect();
        final Rect carArea = new Rect();
        // Hit rectangles are taken in each view's parent coordinates. Both must be non-empty and
        // must not overlap, so each button can be tapped on its own.
        me.getHitRect(meArea);
        car.getHitRect(carArea);
        assertTrue(me.isShown() && car.isShown());
        assertTrue(meArea + " " + carArea, !meArea.isEmpty() && !carArea.isEmpty() && !Rect.intersects(meArea, carArea));
        assertEquals(mApp.getString(R.string.tt_favorite_mycar), ((TextView) car).getText().toString());

        final GenericPointMarker museum = map.getMarker(RIJKSMUSEUM, MarkerType.FAVORITE).get();
        // The tap opens the balloon; click then waits until the button for the action exists.
        tap(museum);
        assertTrue(museum.isBalloonShown());
        click(museum, BalloonAction.SEND_TO_DEVICE);
        // The destination that was sent is read back from the session of the other device,
        // tablet-1.
        final NavCloudSession tablet = MainScreen.otherDevice("tablet-1", "Tablet");
        await(() -> tablet.getActiveRoute().getRouteData().getDestination() != null);
        // Compared in microdegrees with a tolerance of 10, that is 0.00001°: 52.35998 becomes 52
        // 359 980.
        assertEquals(RIJKSMUSEUM.latitude * 1E6, tablet.getActiveRoute().getRouteData().getDestination().getLatitudeE6(), 10);

        tap(museum);
        // the balloon's toggle looks otherwise once it shows the actions
        final ImageView toggle = (ImageView) museum.getView().findViewById(R.id.iv_popup_action_toggle);
        // The toggle's current drawable is a GradientDrawable; its colour before the click is kept
        // to compare with the colour after it.
        final int closed = ((GradientDrawable) toggle.getDrawable().getCurrent()).getColor().getDefaultColor();
        toggle.performClick();
        run();
        assertNotEquals(closed, ((GradientDrawable) toggle.getDrawable().getCurrent()).getColor().getDefaultColor());
        // Sharing starts an ACTION_VIEW activity with a geo: URI.
        click(museum, BalloonAction.SHARE_DESTINATION);
        final Intent shared = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shared.getAction());
        assertTrue(shared.getDataString().startsWith("geo:"));
    }

    @Test
    public void searchFromTheSearchBoxShowsTheChosenPlaceOnTheMap() {
        // A tap on the action bar title opens the search fragment in the content frame.
        mMain.findViewById(R.id.tv_actionbar_title).performClick();
        run();
        assertTrue(current() instanceof SearchResultsFragment);
        ((EditText) mMain.findViewById(R.id.et_search_box)).setText("Rijksmuseum");
        // A one-element array lets the lambda hand out the list it found.
        final ListView[] results = new ListView[1];
        await(() -> (results[0] = resultList()) != null && results[0].getAdapter().getCount() > 0);
        // The first result is chosen, and the map fragment returns with a SEARCH_RESULT marker.
        results[0].performItemClick(results[0].getAdapter().getView(0, null, results[0]), 0, 0);
        run();
        assertTrue(current() instanceof MapFragment);
        await(() -> mapView().getMarker(MarkerType.SEARCH_RESULT).isPresent());
        // Within 0.001° of latitude, about 110 m.
        assertEquals(RIJKSMUSEUM.latitude, mapView().getMarker(MarkerType.SEARCH_RESULT).get().getLocation().latitude, 1e-3);
    }

    @Test
    public void carAndWalkingRoutesFromTheBalloonWithTheTrafficInformationBar() throws Exception {
        // with another app in front the phone's position is not followed, and the route planner stays shut
        mController.pause();
        // No location listener stays registered with the LocationManager while the activity is
        // paused.
        assertTrue(shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        // A request to fill the route planner with the museum, sent synchronously while paused,
        // must not open the planner.
        new MyDriveServices(mApp).sendBroadcastSync(MapFragmentPresenter.ROUTE_PLANNER_FILL_DESTINATION_ACTION, new Intent()
                .putExtra(MapFragmentPresenter.ROUTE_PLANNER_FILL_DESTINATION_LAT, RIJKSMUSEUM.latitude)
                .putExtra(MapFragmentPresenter.ROUTE_PLANNER_FILL_DESTINATION_LON, RIJKSMUSEUM.longitude));
        run();
        assertNotEquals(View.VISIBLE, mMain.findViewById(R.id.ll_route_planner).getVisibility());
        // Back in front, the phone's GPS position is then set to DAMRAK as the route's start.
        mController.resume();
        positionAt(DAMRAK);
        NavCloudHelper.getInstance(mApp).getCloudSynchronizationManager().addFavorite(
                CloudSynchronizationManager.FavoriteType.REGULAR, RIJKSMUSEUM, "Museumstraat 1", "Museum");
        final ONATTMapView map = mapView();
        await(() -> map.getMarker(RIJKSMUSEUM, MarkerType.FAVORITE).isPresent());
        final GenericPointMarker museum = map.getMarker(RIJKSMUSEUM, MarkerType.FAVORITE).get();
        tap(museum);
        museum.getView().findViewById(R.id.iv_popup_action_toggle).performClick();
        run();
        // Planning a route shows the traffic information bar and a ROUTE_END marker at the museum.
        click(museum, BalloonAction.PLAN_ROUTE);
        final TrafficInformationBar bar = (TrafficInformationBar) mMain.findViewById(R.id.tt_traffic_information_bar);
        await(() -> bar.getVisibility() == View.VISIBLE && map.getMarker(MarkerType.ROUTE_END).isPresent());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.ll_route_planner).getVisibility());
        assertEquals(RIJKSMUSEUM, map.getMarker(MarkerType.ROUTE_END).get().getLocation());

        // walking to the car
        final GenericPointMarker car = map.getMarker(MarkerType.LKCP).get();
        // The pedestrian route from the car marker's balloon moves the ROUTE_END marker to the
        // car's position.
        tap(car);
        click(car, BalloonAction.PLAN_PEDESTRIAN);
        await(() -> map.getMarker(MarkerType.ROUTE_END).isPresent()
                && CAR.equals(map.getMarker(MarkerType.ROUTE_END).get().getLocation()));
    }

    /** Waits, running the main thread with its clock going on as a phone's does (the search and the map animate). */
    private static void await(final BooleanSupplier condition) {
        // 20 s of wall time, not of the Robolectric clock, which run() moves on its own.
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper's tasks one at a time, moving the clock 2 ms after each, so delayed
     * messages and animations come due as on a phone. It stops at 2000 tasks, so a looper that
     * keeps posting cannot hold it. That is at most 4 s of clock, plus the final 20 ms.
     */
    private static void run() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(2));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
    }

    private ONATTMapView mapView() {
        final ViewGroup holder = (ViewGroup) mMain.findViewById(R.id.vg_traffic_viewer_placeholder);
        // Null until the placeholder is in the layout; the map view is its first child.
        return holder == null ? null : (ONATTMapView) holder.getChildAt(0);
    }

    /** The phone's position, as GPS reports it. */
    private void positionAt(final Coordinates where) {
        // A GPS fix with 5 m accuracy, timed now, is handed to the LocationManager's listeners;
        // the looper then runs so the app handles it.
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(where.latitude);
        fix.setLongitude(where.longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        run();
    }

    /** A tap on the marker, as the map view hands it on. */
    private static void tap(final GenericPointMarker marker) {
        // Calls the marker's listener directly, as the map would after a touch on the marker,
        // without any touch event.
        marker.getListener().markerTapEvent(marker);
        run();
    }

    /** Clicks the balloon's button for the action. */
    private static void click(final GenericPointMarker marker, final BalloonAction action) {
        // The balloon may still be building, so this waits until a view tagged with the action
        // exists.
        await(() -> withTag((ViewGroup) marker.getView(), action) != null);
        final View button = withTag((ViewGroup) marker.getView(), action);
        assertTrue("the balloon offers " + action, button != null);
        button.performClick();
        run();
    }

    private static View withTag(final ViewGroup group, final Object tag) {
        // Depth first: a child tagged with the action wins; otherwise a nested group that holds it
        // is searched, and the second call repeats that search to return the match.
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (tag.equals(child.getTag())) {
                return child;
            }
            if (child instanceof ViewGroup && withTag((ViewGroup) child, tag) != null) {
                return withTag((ViewGroup) child, tag);
            }
        }
        return null;
    }

    /** The search results list on screen that has rows, or the first one. */
    private ListView resultList() {
        run();
        // Null while no view with that id is on screen, or when that view is not a ListView.
        final View list = mMain.findViewById(R.id.lv_search_results);
        return list instanceof ListView ? (ListView) list : null;
    }

    private Fragment current() {
        // The fragment now shown in the content frame, or null.
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
