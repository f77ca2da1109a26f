/*
 * Puts a TTMapView in a Robolectric activity of fixed size and points the SDK at a MapsStandIn
 * server. By drawing into bitmaps and replaying touch events, it checks that tiles are fetched
 * once and then cached, that markers and balloons react to taps, that gestures move and zoom the
 * map, and that traffic incidents appear and respond. Listener turns each callback into a string
 * in mHeard, and tests assert on that list in order. Because tiles and incidents arrive
 * asynchronously, waitFor idles the main looper until a condition holds.
 */
package com.obsatro.lbs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.SDKUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.maps.MapsStandIn;

/**
 * The map view against the maps stand-in: tiles fetched, cached and drawn; markers and balloons; pan, zoom,
 * tap and long press; traffic incidents shown and tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h800dp-mdpi")
public class TTMapViewTest {

    /**
     * Side of each square map view in pixels, which puts the view centre at (256, 256).
     */
    private static final int SIZE = 512;
    /**
     * Colour the drawn basic tile is expected to show at the pixel that centrePixel samples.
     */
    private static final int LAND = 0xFFEDE9E0;
    private static final Coordinates DAM = new Coordinates(52.37316, 4.89065);
    private static final Coordinates DAMRAK_ROADWORKS = new Coordinates(52.37450, 4.89500);

    private MapsStandIn mStandIn;
    private final List<TTMapView> mMaps = new ArrayList<>();
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a device with its external storage, where the tile cache lives
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mStandIn = MapsStandIn.start(0);
        // The property named by SDKContext.BASE_URL_PROPERTY is set to the server's base URL, so
        // the requests it logs are the ones the tests count; tearDown clears it again.
        System.setProperty(SDKContext.BASE_URL_PROPERTY, mStandIn.getBaseUrl());
        // as IdxServiceImpl sets them up
        SDKContext.setOnlineMapsKey("maps-key");
        SDKContext.setOnlineTrafficIncidentsKey("traffic-key");
        SDKContext.useOnlineTrafficIncidentsNewVersion();
    }

    @After
    public void tearDown() {
        for (TTMapView map : mMaps) {
            map.onDestroy();
        }
        System.clearProperty(SDKContext.BASE_URL_PROPERTY);
        mStandIn.stop();
    }

    @Test
    public void fetchesCachesAndDrawsTiles() {
        final TTMapView map = map(12, DAM);
        // Expected tile column and row, for example 2103 and 1346 for DAM at zoom 12 (traced at
        // tileOf).
        final Point tile = tileOf(DAM, 12);
        final String path = "/map/1/tile/basic/main/12/" + tile.x + "/" + tile.y + ".png";
        draw(map);
        // Redraws until the sampled pixel shows LAND, and only then checks that the tile was
        // requested exactly once.
        waitFor(() -> centrePixel(map) == LAND);
        assertEquals(1, count(path));
        final File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(),
                "tiles/map/12/12-" + tile.x + "-" + tile.y);
        waitFor(cached::isFile);

        // a new map view takes the tile from the disk cache
        final TTMapView again = map(12, DAM);
        draw(again);
        waitFor(() -> centrePixel(again) == LAND);
        // The count is still one: the second view drew the tile without asking the server.
        assertEquals(1, count(path));
    }

    @Test
    public void markerTapShowsItsBalloon() {
        final TTMapView map = map(14, DAM);
        map.setListener(new Listener());
        final TextView balloon = new TextView(map.getContext());
        balloon.setText("Dam");
        // The 20 x 30 icon is anchored at (0.5, 1.0), and the assertion below expects its screen
        // rectangle to include the point 10 px above the anchor, where the taps land.
        final TTMarker marker = new TTMarker(icon(), DAM, new SDKUtils.PointDouble(0.5, 1.0), new TTMarkerListener() {
            @Override
            public void markerTapEvent(TTMarker m) {
                mHeard.add("marker tap");
            }

            @Override
            public void balloonTapEvent(TTMarker m) {
                mHeard.add("balloon tap");
            }

            @Override
            public View onCreateBalloonView(TTMarker m) {
                return balloon;
            }
        });
        map.addMarker(marker);
        final Point at = map.toScreenPosition(DAM);
        assertEquals(new Point(SIZE / 2, SIZE / 2), at);
        assertTrue(marker.getPositionInScreen().contains(at.x, at.y - 10));

        tap(map, at.x, at.y - 10);
        assertEquals("marker tap", mHeard.get(0));
        assertTrue(marker.isBalloonShown());
        assertSame(map, balloon.getParent());

        // Idling the main looper before drawing gives the balloon its size and place, which the
        // next checks measure.
        shadowOf(Looper.getMainLooper()).idle();
        draw(map);
        // The balloon's bottom edge sits on the marker's anchor and its horizontal centre on the
        // anchor's x, each within 1 px.
        assertEquals(at.y, balloon.getY() + balloon.getHeight(), 1);
        assertEquals(at.x, balloon.getX() + balloon.getWidth() / 2f, 1);
        balloon.performClick();
        assertEquals("balloon tap", mHeard.get(1));

        // a tap beside the marker goes to the map
        tap(map, 40, 40);
        // At (40, 40) the tap misses the marker and reaches the map's onSingleTap.
        assertTrue(mHeard.get(2).startsWith("single tap "));
        map.closeAllBalloons();
        assertFalse(marker.isBalloonShown());
        assertNull(balloon.getParent());
    }

    @Test
    public void panZoomAndLongPress() {
        final TTMapView map = map(14, DAM);
        map.setListener(new Listener());

        final long down = SystemClock.uptimeMillis();
        // The drag moves the finger 100 px left and 50 px up, from (300, 300) to (200, 250), so
        // the map centre is expected to move 100 px east and some way south.
        touch(map, down, down, MotionEvent.ACTION_DOWN, 300, 300);
        touch(map, down, down + 20, MotionEvent.ACTION_MOVE, 250, 280);
        touch(map, down, down + 40, MotionEvent.ACTION_MOVE, 200, 250);
        touch(map, down, down + 60, MotionEvent.ACTION_UP, 200, 250);
        assertTrue(mHeard.contains("scroll"));
        final Coordinates moved = map.getMapCenter();
        // At zoom 14 the world is 256 << 14 = 4,194,304 px wide, so one pixel is about 0.0000858
        // degrees of longitude. The expected 100 px shift is therefore about 0.00858 degrees, with
        // 2 px of slack.
        final double degreesPerPixel = 360.0 / (256 << 14);
        assertEquals(DAM.longitude + 100 * degreesPerPixel, moved.longitude, 2 * degreesPerPixel);
        assertTrue(moved.latitude < DAM.latitude);

        map.zoomIn();
        assertEquals(15, map.getZoom());
        map.zoomOut();
        map.zoomOut();
        assertEquals(13, map.getZoom());
        // After one zoom in and two zoom outs, the longitude must stay within 4 zoom-14 pixels of
        // where the drag left it.
        assertEquals(moved.longitude, map.getMapCenter().longitude, 4 * degreesPerPixel);

        mHeard.clear();
        final long first = SystemClock.uptimeMillis();
        // Two taps at the centre, 150 ms apart, make a double tap, which is expected to take the
        // zoom from 13 back to 14.
        touch(map, first, first, MotionEvent.ACTION_DOWN, SIZE / 2, SIZE / 2);
        touch(map, first, first + 50, MotionEvent.ACTION_UP, SIZE / 2, SIZE / 2);
        touch(map, first + 150, first + 150, MotionEvent.ACTION_DOWN, SIZE / 2, SIZE / 2);
        touch(map, first + 150, first + 200, MotionEvent.ACTION_UP, SIZE / 2, SIZE / 2);
        assertEquals(14, map.getZoom());
        assertTrue(mHeard.toString(), mHeard.stream().anyMatch(h -> h.startsWith("double tap ")));

        mHeard.clear();
        // The expected coordinates are taken before the press, from the same screen point.
        final Coordinates pressed = map.convertScreenPointToCoordinates(new Point(100, 120));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final long press = SystemClock.uptimeMillis();
        touch(map, press, press, MotionEvent.ACTION_DOWN, 100, 120);
        // Holding the finger down for the long-press timeout plus 100 ms of looper time lets the
        // long press fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(map, press, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 120);
        assertEquals("long press " + pressed, mHeard.get(mHeard.size() - 1));
    }

    @Test
    public void showsAndTapsTrafficIncidents() {
        final TTMapView map = map(14, DAMRAK_ROADWORKS);
        map.setListener(new Listener());
        map.setTrafficEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        // zooming in to the level where incidents show asks for those of the box the map shows
        map.zoomIn();
        final ArrayList<TTMarker> incidents = new ArrayList<>();
        // populateArrayOfMarkers refills the given list, since the same list comes back empty once
        // traffic is off. Each poll therefore sees the current incident markers, and two are
        // expected here.
        waitFor(() -> {
            map.populateArrayOfMarkers(incidents, 1);
            return incidents.size() == 2;
        });

        // the traffic tile marks the incident beside its icon
        final Point at = map.toScreenPosition(DAMRAK_ROADWORKS);
        final Point tile = tileOf(DAMRAK_ROADWORKS, 15);
        waitFor(() -> {
            draw(map);
            // The pixel 20 px right of the incident is compared with the colour expected from the
            // traffic tile. Redrawing each round picks up the tile once it has loaded.
            return pixel(map, at.x + 20, at.y) == 0xFFF59000;
        });
        assertTrue(mStandIn.getRequests().contains(
                "/traffic/map/4/tile/incidents/s3/15/" + tile.x + "/" + tile.y + ".png"));

        tap(map, at.x, at.y);
        assertEquals("incident tap Roadworks, Damrak", mHeard.get(0));
        // The tapped incident is found as the marker whose balloon is now shown.
        TTMarker tapped = null;
        for (TTMarker marker : incidents) {
            if (marker.isBalloonShown()) {
                tapped = marker;
            }
        }
        assertNotNull(tapped);
        assertEquals(-1, ((TrafficPoi) tapped.getTag()).incidentDelay);
        tapped.getBalloon().performClick();
        assertEquals("incident balloon tap Roadworks, Damrak", mHeard.get(1));

        map.setTrafficEnabled(false);
        map.populateArrayOfMarkers(incidents, 1);
        assertTrue(incidents.isEmpty());
    }

    /**
     * Records map callbacks as strings in mHeard. onScroll adds "scroll" at most once however many
     * move events a drag yields, while the icon callback returns null and the boolean callbacks
     * return false.
     */
    private class Listener implements TTMapListener {
        @Override
        public void trafficIncidentTap(TrafficPoi poi) {
            mHeard.add("incident tap " + poi.incidentDescription);
        }

        @Override
        public Drawable trafficIconCallBack(TrafficPoi poi) {
            return null;
        }

        @Override
        public void trafficBalloonTap(TrafficPoi poi) {
            mHeard.add("incident balloon tap " + poi.incidentDescription);
        }

        @Override
        public View trafficBalloonCallback(TrafficPoi poi, SDKUtils.PointDouble offset) {
            final TextView balloon = new TextView(RuntimeEnvironment.getApplication());
            balloon.setText(poi.incidentDescription);
            return balloon;
        }

        @Override
        public void onScroll() {
            if (!mHeard.contains("scroll")) {
                mHeard.add("scroll");
            }
        }

        @Override
        public boolean onMapZoom() {
            return false;
        }

        @Override
        public boolean onMapTouched(MotionEvent event, Point point) {
            return false;
        }

        @Override
        public boolean onMapMove() {
            return false;
        }

        @Override
        public void onLongPress(Coordinates coordinates) {
            mHeard.add("long press " + coordinates);
        }

        @Override
        public void onSingleTap(Coordinates coordinates) {
            mHeard.add("single tap " + coordinates);
        }

        @Override
        public void onDoubleTap(Coordinates coordinates) {
            mHeard.add("double tap " + coordinates);
        }

        @Override
        public void onLocationChanged(double latitude, double longitude, float accuracy) {
        }
    }

    /** a map view of SIZE x SIZE pixels in an activity */
    private TTMapView map(final int zoom, final Coordinates centre) {
        // Each call builds a new activity. Idling the looper lays the view out at SIZE x SIZE,
        // which the assertion checks before zoom and centre are set.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TTMapView map = new TTMapView(activity);
        mMaps.add(map);
        activity.setContentView(map, new ViewGroup.LayoutParams(SIZE, SIZE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SIZE, map.getWidth());
        map.setMapZoom(zoom);
        map.setMapCenter(centre);
        return map;
    }

    /**
     * Renders the view into a new ARGB bitmap and keeps that bitmap as the view's tag. pixel()
     * reads the tag, so it needs a draw() on the same view first.
     */
    private static Bitmap draw(final TTMapView map) {
        final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        map.setTag(bitmap);
        return bitmap;
    }

    private static int pixel(final TTMapView map, final int x, final int y) {
        return ((Bitmap) map.getTag()).getPixel(x, y);
    }

    private static int centrePixel(final TTMapView map) {
        // Draws anew on each call and samples 60 px right of and 60 px below the centre.
        return draw(map).getPixel(SIZE / 2 + 60, SIZE / 2 + 60);
    }

    private static Drawable icon() {
        final ShapeDrawable icon = new ShapeDrawable();
        icon.setIntrinsicWidth(20);
        icon.setIntrinsicHeight(30);
        return icon;
    }

    /** the slippy-map tile holding the position */
    private static Point tileOf(final Coordinates c, final int zoom) {
        // For DAM at zoom 12, n = 4096 and x = (4.89065 + 180) / 360 * 4096 ≈ 2103.6, truncated to
        // 2103. For y, ln(tan φ + 1/cos φ) ≈ ln 2.935 ≈ 1.0767, so y = (1 - 1.0767 / π) / 2 * 4096
        // ≈ 1346.1, truncated to 1346.
        final double n = 1 << zoom;
        final double lat = Math.toRadians(c.latitude);
        return new Point((int) ((c.longitude + 180) / 360 * n),
                (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n));
    }

    private long count(final String path) {
        // Counts exact matches of the path among all requests the server has logged.
        return mStandIn.getRequests().stream().filter(path::equals).count();
    }

    private static void tap(final TTMapView map, final int x, final int y) {
        final long now = SystemClock.uptimeMillis();
        touch(map, now, now, MotionEvent.ACTION_DOWN, x, y);
        touch(map, now, now + 50, MotionEvent.ACTION_UP, x, y);
        // past the double-tap timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(final TTMapView map, final long down, final long time, final int action, final int x,
            final int y) {
        // The event has no meta state and is recycled right after dispatch, so the map must not
        // keep a reference to it.
        final MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }

    private void waitFor(final BooleanSupplier condition) {
        // Allows ten seconds of wall-clock time. Each round idles the main looper so results
        // posted from background threads are handled, then sleeps 20 ms to let those threads
        // progress; on failure the message lists the requests the server has seen.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; asked: " + mStandIn.getRequests());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
