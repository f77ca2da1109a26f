/*
 * Draws a pannable, zoomable map from square image tiles in Web Mercator pixel space, then draws a
 * shaded area outline, geometric layers, z-ordered markers and their balloon views on top, plus
 * optional traffic tiles and traffic incident markers. The view's state is the world-pixel
 * position of its top-left corner (mMapPosition) at a whole zoom level (mZoom), plus a fractional
 * pinch scale (mCurrentZoomScale) applied through a shared matrix. Touch, gesture, fling and
 * animation paths all move that position through setMapPosition and then invalidate, and onDraw
 * pulls tiles from two MemoryTileCache instances. Traffic incidents are refreshed by a
 * self-reposting runnable that submits work to a single-thread executor, and location updates move
 * the GPS marker. onDestroy stops location updates, the executors, the posted runnables and the
 * caches.
 */
package com.obsatro.lbs.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.obsatro.lbs.sdk.cache.TileCache;
import com.obsatro.lbs.sdk.traffic.TrafficData;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own LocationListener for the GPS marker and as the TTMarkerListener passed to the
 * traffic incident markers built in handleTraffic, so their taps and balloon requests come back
 * here and are forwarded to the map listener.
 */
public class TTMapView extends RelativeLayout implements LocationListener, TTMarkerListener {
    static final boolean DEBUG = false;
    private static final int ANIMATE_TO_TTMARKER_DURATION = 900;
    /**
     * Added on each axis when sizing the tile caches so that partly visible tiles at both edges
     * also fit; for example a 1080x1920 screen with 256-pixel tiles gives (4+2)*(7+2)=54 tiles.
     */
    private static final int EXTRA_MARGIN_TILES = 2;
    /**
     * Fraction of the latitude span subtracted from the midpoint latitude in
     * setMapCenterForCoordinates, which moves the animation target south of the true midpoint.
     */
    private static final double HALF_OF_TRAFFIC_BAR_IN_PERCENTAGE = 0.14;
    /**
     * Minimum distance in metres and minimum time in milliseconds passed to requestLocationUpdates
     * for both the gps and network providers.
     */
    private static final float LOC_UPDATE_MIN_DISTANCE = 25;
    private static final long LOC_UPDATE_MIN_TIME = 5000;
    public static final int MAXIMUM_ZOOMLEVEL = 18;
    public static final int MINIMUM_ZOOMLEVEL = 3;
    /**
     * calculateZoomScale reduces the fitted scale by this fraction to leave a margin; a fitted
     * scale of 1.6 becomes 1.6-0.24=1.36.
     */
    private static final float OFFSET_AROUND_ROUTE = 0.15f;
    /**
     * At this zoom and above, traffic incident markers are fetched and their balloons can be
     * created; below it they are cleared.
     */
    private static final int START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL = 15;
    protected static final int TRAFFIC_MIN_ZOOM_LEVEL = 7;
    /**
     * 3*60*1000 = 180000 ms between traffic refresh cycles of mRefreshTrafficRunnable.
     */
    private static final long TRAFFIC_REFRESH_DELAY = 3 * 60 * 1000;
    private static final int ZERO_HEIGHT_OFFSET = 0;
    public static Drawable incidentView;
    private static final String TAG = TTMapView.class.getSimpleName();
    /**
     * Indexed by zoom from 0 to 17, each entry is half the previous one. In this class only entry
     * 0 is read, in adjustMapZoomToCoordinates, multiplied by the tile size.
     */
    public static final double[] METERS_PER_PIXELS = {156543.03392804062, 78271.51696402031,
            39135.758482010155, 19567.879241005077, 9783.939620502539,
            4891.969810251269, 2445.9849051256347, 1222.9924525628173,
            611.4962262814087, 305.74811314070433, 152.87405657035217,
            76.43702828517608, 38.21851414258804, 19.10925707129402,
            9.55462853564701, 4.777314267823505, 2.3886571339117526,
            1.1943285669558763};
    public static final boolean SLOW_ANDROID = (Build.VERSION.SDK_INT < 12);
    /**
     * Scratch buffer for Matrix.getValues; being static it is shared by all instances, and its
     * contents are only meaningful right after a getValues call.
     */
    private static final float[] reusableArray = new float[9];
    /**
     * Static switch for all map views: when false, paintTile returns at once, so no map,
     * placeholder or traffic tile is drawn and no repaint is requested for missing tiles.
     */
    private static boolean sTileDrawingEnabled = true;
    /**
     * Traffic id parsed in handleTraffic from the last traffic data, or -1 when that data had no
     * id.
     */
    private static long currentTMI = -1;
    private View mCachedClickedView;
    private Point mDownPosition;
    private boolean mDrawingTrafficEnabled;
    protected ArrayList<TTGeometricLayer> mGeometricLayers;
    private TTMarker mGpsLocationMarker;
    private LocationManager mLocationManager;
    private TTMapListener mMapListener;
    private Paint mSpiderBorderPaint;
    private Paint mSpiderOutsideAreaPaint;
    private TrafficUpdaterTask mUpdateTrafficPoiTask;
    /**
     * Whole zoom level; the world is 1 << mZoom tiles on each axis.
     */
    private int mZoom;
    /**
     * Finger spacing at the previous pinch step, used as the base for the relative scale change.
     */
    private double oldDist;
    private final MemoryTileCache mMapTileCache;
    private int mMinZoom = MINIMUM_ZOOMLEVEL;
    /**
     * 256, or 512 when the constructor is asked for high density; every pixel and coordinate
     * conversion and the world size depend on it.
     */
    protected int mTileSize = 256;
    /**
     * View size in pixels, set in onSizeChanged and refreshed in setMapCenter once the view has a
     * size; the view centre in world pixels is mMapPosition plus half of this.
     */
    protected final Point SIZE = new Point(0, 0);
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * World size in pixels at the current zoom, recomputed by setZoom.
     */
    protected final Point mMapSize = new Point(0, 0);
    /**
     * World-pixel position of the view's top-left corner at mZoom, before the pinch scale matrix
     * is applied.
     */
    protected final Point mMapPosition = new Point(0, 0);
    private boolean mZoomEnabled = true;
    private boolean mLongPressEnabled = true;
    private boolean mTapEnabled = true;
    /**
     * Position to centre on at the first onSizeChanged; it is set to null there, so later
     * setMapCenter calls no longer update it.
     */
    private Coordinates mInitialPosition;
    private final Object mInitialPositionMutex = new Object();
    private final Point mMidPoint = new Point();
    /**
     * Screen point the current drag is measured from; set to null on up or cancel and created
     * again on the next down or move.
     */
    private Point mTouchStartPos = new Point();
    /**
     * Fractional pinch scale on top of mZoom, kept between 0.3 and 2.5 during a pinch; reaching 2
     * or falling below 1 is turned into a whole zoom step.
     */
    private float mCurrentZoomScale = 1;
    private boolean mIsTrafficEnabled = false;
    private final ArrayList<TTMarker> mTrafficIncidents = new ArrayList<TTMarker>();
    private final Object mTrafficIncidentsMutex = new Object();
    private final Context mCurrentContext;
    private final Comparator<TTMarker> MARKER_SORTER = new TTMarker.ZIndexComparator();
    /**
     * A PriorityQueue keeps only its head in comparator order, so its iteration order is not
     * sorted; drawing and hit testing therefore copy and sort it first. All access goes through
     * mMapMarkersMutex.
     */
    private final PriorityQueue<TTMarker> mMapMarkers = new PriorityQueue<TTMarker>(1, MARKER_SORTER);
    private final Object mMapMarkersMutex = new Object();
    /**
     * Reposts itself every three minutes whether or not traffic is enabled; only when traffic is
     * on and zoom is at least 7 does it empty the traffic tile cache, so traffic tiles are fetched
     * again, and refresh the incident markers. refreshTraffic restarts the chain and onDestroy
     * removes it.
     */
    private final Runnable mRefreshTrafficRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mRefreshTrafficRunnable.run()");
            if (mIsTrafficEnabled && mZoom >= TRAFFIC_MIN_ZOOM_LEVEL) {
                mTrafficTileCache.trim();
                refreshTrafficPoi();
                postInvalidate();
            }
            postDelayed(mRefreshTrafficRunnable, TRAFFIC_REFRESH_DELAY);
        }
    };
    private boolean mDrawingMapEnabled = true;
    /**
     * Turns map tile fetching back on after animateTo(TTMarker) suspended it for the length of the
     * animation.
     */
    private final Runnable mEnableDrawingMapRunnable = new Runnable() {
        @Override
        public void run() {
            mDrawingMapEnabled = true;
        }
    };
    /**
     * Pinch scale about the view centre, rebuilt on each move; it is concatenated after the
     * per-tile translation and also used for balloon placement and toScreenPosition.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Core size 0, at most one thread and an unbounded queue: tasks run one at a time in
     * submission order on a worker thread that ends after 60 idle seconds.
     */
    private final ThreadPoolExecutor trafficUpdateExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Point previousMidPoint = new Point();
    private final Point reusablePoint = new Point();
    /**
     * Screen-space points of the area outline; drawSpiderRange only uses them to test whether the
     * whole outline lies inside the padded screen rectangle, while mSpiderPath holds the shape
     * itself.
     */
    protected ArrayList<Point> mSpiderPoints = new ArrayList<Point>();
    protected final Path mSpiderPath = new Path();
    /**
     * True on API 21+ devices with at least 1.5 GB total memory; when false, every gesture zoom
     * step empties both tile caches first.
     */
    private boolean mHighMem;
    private final MemoryTileCache mTrafficTileCache;
    private final MoveAnimator moveAnimator;
    /**
     * Distance a finger must move before onInterceptTouchEvent takes the gesture away from child
     * views.
     */
    private final int mTouchSlop;
    private final GestureDetector mGestureDetector;
    /**
     * Cache size is the number of tiles covering the screen plus margins, scaled by total memory
     * on large-memory devices. setZoom must run before computePosition because the projection
     * reads mZoom, and SIZE is still 0 here, so the initial centre is corrected in onSizeChanged
     * through mInitialPosition.
     */
    private TTMapView(final Context context, double latitude, double longitude, int zoomLevel, boolean highDensity) {
        super(context);
        this.setDrawingCacheEnabled(false);
        if (highDensity)
            mTileSize = 512;
        final int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int deviceHeight = context.getResources().getDisplayMetrics().heightPixels;
        final int maxTilesScreen = ((deviceWidth / mTileSize) + EXTRA_MARGIN_TILES)
                * ((deviceHeight / mTileSize) + EXTRA_MARGIN_TILES);
        mHighMem = false;
        int tileCacheSize = maxTilesScreen;
        // Calculate tileCacheSize only for 21+.
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            // Total memory in bytes divided by 2^30 gives gigabytes as a double.
            double devMemGigaBytes = memInfo.totalMem / 1073741824.0;
            if (devMemGigaBytes >= 1.5) {
                mHighMem = true;
                // The compound assignment multiplies in double and truncates back to int; 54 tiles
                // on a 3 GB device becomes 54*2*3=324.
                tileCacheSize *= 2 * devMemGigaBytes;
            }
        }
        mMapTileCache = new MemoryTileCache(tileCacheSize, "basic");
        mTrafficTileCache = new MemoryTileCache(tileCacheSize, "traffic");
        mCurrentContext = context;
        moveAnimator = new MoveAnimator();
        setZoom(zoomLevel);
        // SIZE is still 0 at this point, so this places the target at the top-left corner;
        // onSizeChanged recentres using mInitialPosition.
        setCenterPosition(computePosition(latitude, longitude));
        mInitialPosition = new Coordinates(latitude, longitude);
        setWillNotDraw(false);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Gesture callbacks for fling, long press, double tap and single tap; onTouchEvent passes
        // each event here first and skips its own drag and pinch handling when one of these
        // consumes it.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            private final Rect reusableRect = new Rect();

            // Returning false lets ACTION_DOWN fall through to onTouchEvent, which records the
            // drag start and cancels a running fling.
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling starts from the current world-pixel centre; velocity is negated
                // because dragging left moves the map right, and divided by 3 to slow it. Bounds
                // of plus and minus Integer.MAX_VALUE keep the scroller from clamping, while
                // setMapPosition clamps each frame.
                Point pos = new Point(mMapPosition.x + SIZE.x / 2, mMapPosition.y + SIZE.y / 2);
                Point velocity = new Point((int) -velocityX / 3, (int) -velocityY / 3);
                Point max = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
                moveAnimator.start(pos, velocity, max);
                return true;
            }

            // Undoes the pinch scale around the view centre before converting to coordinates; with
            // SIZE.x 1000, scale 2 and a touch at x 800, the offset (800-500)/2=150 gives x 650.
            @Override
            public void onLongPress(MotionEvent e) {
                if (mLongPressEnabled && mMapListener != null) {
                    double newCurrentX, newCurrentY;
                    Point touchPos = new Point((int) e.getX(), (int) e.getY());
                    newCurrentX = (touchPos.x - SIZE.x / 2) * (1.0d / mCurrentZoomScale);
                    newCurrentY = (touchPos.y - SIZE.y / 2) * (1.0d / mCurrentZoomScale);
                    touchPos.x = (int) newCurrentX + (SIZE.x / 2);
                    touchPos.y = (int) newCurrentY + (SIZE.y / 2);
                    mMapListener.onLongPress(getLongitudeLatitude(new Point(mMapPosition.x + touchPos.x, mMapPosition.y + touchPos.y)));
                }
            }

            // Undoes the pinch scale like onLongPress, then zoomIn(delta) makes the tapped point
            // the new centre one level deeper. The coordinates given to the listener are computed
            // after the zoom, from the new map position plus the same delta.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                double newCurrentX, newCurrentY;
                Point delta = new Point((int) e.getX(), (int) e.getY());
                newCurrentX = (delta.x - SIZE.x / 2) * (1.0d / mCurrentZoomScale);
                newCurrentY = (delta.y - SIZE.y / 2) * (1.0d / mCurrentZoomScale);
                delta.x = (int) newCurrentX + (SIZE.x / 2);
                delta.y = (int) newCurrentY + (SIZE.y / 2);
                zoomIn(delta);
                if (mMapListener != null) {
                    Coordinates coords = getLongitudeLatitude(new Point(mMapPosition.x + delta.x, mMapPosition.y + delta.y));
                    mMapListener.onDoubleTap(coords);
                }
                TTMapView.this.invalidate();
                return true;
            }

            // Tests markers topmost first: the sorted copy is reversed, so the marker onDraw draws
            // last is checked first. A hit toggles that marker's balloon, closing all others when
            // opening one; if the hit marker has a listener, it is notified and the map tap is not
            // reported, otherwise later markers and then the map listener are still processed.
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (mTapEnabled) {
                    Point point = new Point(mMapPosition.x + x, mMapPosition.y + y);
                    synchronized (mMapMarkersMutex) {
                        List<TTMarker> markers = new ArrayList<TTMarker>(mMapMarkers);
                        Collections.sort(markers, MARKER_SORTER);
                        Collections.reverse(markers);
                        for (TTMarker marker : markers) {
                            if (marker != null && marker.isVisible()) {
                                marker.getPositionInScreen(reusableRect);
                                if (reusableRect.contains(x, y)) {
                                    if (marker.isBalloonShown()) {
                                        marker.setShowBalloon(false);
                                    } else {
                                        // closeAllBalloons also repaints and resets the minimum
                                        // zoom to MINIMUM_ZOOMLEVEL through
                                        // restrictZoomOut(false).
                                        closeAllBalloons();
                                        requestBalloon(marker);
                                        marker.setShowBalloon(true);
                                    }
                                    TTMarkerListener listener = marker.getListener();
                                    if (listener != null) {
                                        listener.markerTapEvent(marker);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    if (mMapListener != null) {
                        mMapListener.onSingleTap(getLongitudeLatitude(point));
                    }
                }
                return false;
            }
        });
        mGestureDetector.setIsLongpressEnabled(true);
    }
    /**
     * Starts at latitude 0, longitude 0, zoom 4, with 256-pixel tiles.
     */
    public TTMapView(final Context ctx) {
        this(ctx, 0, 0, 4, false);
    }
    /**
     * Child views such as balloons keep receiving touches until a pointer moves more than the
     * touch slop; then the map takes the gesture, resetting the drag start, pinch spacing and down
     * position so the following onTouchEvent moves continue from here without a jump. A map
     * listener that returns true from onMapTouched prevents the takeover.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean touchTaken = false;
        final int action = event.getAction();
        final int pointerAction = action & MotionEvent.ACTION_MASK;
        switch (pointerAction) {
            case MotionEvent.ACTION_DOWN: {
                if (mTouchStartPos != null) {
                    mTouchStartPos.set((int) event.getX(), (int) event.getY());
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // After an up event nulls the start point, the first move recreates it at the
                // current position, so the difference below starts at 0.
                if (mTouchStartPos == null) {
                    mTouchStartPos = new Point(x, y);
                }
                final int xDiff = Math.abs(x - mTouchStartPos.x);
                final int yDiff = Math.abs(y - mTouchStartPos.y);
                if (yDiff > mTouchSlop || xDiff > mTouchSlop) {
                    if (event.getPointerCount() == 1) {
                        mTouchStartPos.set((int) event.getX(), (int) event.getY());
                    } else {
                        calculateMidPoint(mMidPoint, event);
                        mTouchStartPos.set(mMidPoint.x, mMidPoint.y);
                    }
                    if (mMapListener != null && mMapListener.onMapTouched(event, mTouchStartPos)) {
                        break;
                    }
                    oldDist = spacing(event);
                    mDownPosition = getMapPosition();
                    touchTaken = true;
                }
                break;
            }
        }
        return touchTaken;
    }
    /**
     * Asks the marker's listener for a balloon view; a null view clears the marker's shown flag so
     * no empty balloon stays marked as open. A marker without a listener is left unchanged.
     */
    protected void requestBalloon(TTMarker baseTTMarker) {
        TTMarkerListener listener = baseTTMarker.getListener();
        if (listener != null) {
            View balloon = listener.onCreateBalloonView(baseTTMarker);
            if (balloon != null) {
                baseTTMarker.setBalloon(balloon);
                baseTTMarker.setParent(this);
            } else {
                baseTTMarker.setShowBalloon(false);
            }
        }
    }
    /**
     * Registers this view for updates from the gps and network providers when they are enabled,
     * then seeds the GPS marker with the last known fix, preferring gps over network, so the
     * marker is placed before the first update arrives.
     */
    private void setupLocationManager() {
        mLocationManager = (LocationManager) mCurrentContext.getSystemService(Context.LOCATION_SERVICE);
        final List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            if ("gps".equals(provider) || "network".equals(provider)) {
                mLocationManager.requestLocationUpdates(provider, LOC_UPDATE_MIN_TIME, LOC_UPDATE_MIN_DISTANCE, this);
            }
        }
        Location gpsLoc = mLocationManager.getLastKnownLocation("gps");
        Location netLoc = mLocationManager.getLastKnownLocation("network");
        gpsLoc = (gpsLoc == null) ? netLoc : gpsLoc;
        if (gpsLoc != null && mGpsLocationMarker != null) {
            mGpsLocationMarker.setLocation(new Coordinates(gpsLoc.getLatitude(), gpsLoc.getLongitude()));
        }
    }
    /**
     * Does nothing when location updates were never set up.
     */
    private void removeLocationManager() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }
    /**
     * Drag is computed as an absolute offset from mDownPosition rather than accumulated per event,
     * and pinch scale is applied incrementally from oldDist. Every event ends with invalidate and
     * returns true, so the view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        if (mGestureDetector.onTouchEvent(touchEvent)) {
            return true;
        }
        // Guards the 1/scale divisions below.
        if (mCurrentZoomScale <= 0) {
            mCurrentZoomScale = 1;
        }
        final int action = touchEvent.getAction();
        final int pointerAction = action & MotionEvent.ACTION_MASK;
        switch (pointerAction) {
            case MotionEvent.ACTION_DOWN:
            // A new down or an added finger restarts the baseline at the finger or the two-finger
            // midpoint, so adding or lifting a finger does not make the map jump.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (mTouchStartPos == null) {
                    mTouchStartPos = new Point();
                }
                if (touchEvent.getPointerCount() == 1) {
                    mTouchStartPos.set((int) touchEvent.getX(), (int) touchEvent.getY());
                } else {
                    calculateMidPoint(mMidPoint, touchEvent);
                    mTouchStartPos.set(mMidPoint.x, mMidPoint.y);
                }
                if (mMapListener != null && mMapListener.onMapTouched(touchEvent, mTouchStartPos)) {
                    break;
                }
                oldDist = spacing(touchEvent);
                // Snapshot of the map position that move events offset from.
                mDownPosition = getMapPosition();
                if (moveAnimator.isFlinging()) {
                    moveAnimator.cancel();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float newDist = spacing(touchEvent);
                calculateMidPoint(mMidPoint, touchEvent);
                int tx, ty;
                if (mTouchStartPos != null) {
                    // Example: start (500,500), midpoint now (400,450), scale 2: tx=100 becomes 50
                    // and ty=50 becomes 25, so the top-left moves right and down by that many
                    // world pixels and the content follows the fingers.
                    tx = mTouchStartPos.x - mMidPoint.x;
                    ty = mTouchStartPos.y - mMidPoint.y;
                    // The product is computed in double and truncated back to int.
                    tx *= (1.0d / mCurrentZoomScale);
                    ty *= (1.0d / mCurrentZoomScale);
                    if (mDownPosition == null) {
                        mDownPosition = getMapPosition();
                    }
                    setMapPosition(mDownPosition.x + tx, mDownPosition.y + ty);
                    previousMidPoint.set(tx, ty);
                    if (mMapListener != null) {
                        mMapListener.onScroll();
                    }
                }
                matrix.reset();
                if (mZoomEnabled) {
                    // spacing returns 0 for one pointer, so this branch only runs during a
                    // two-finger pinch.
                    if (newDist > 10f) {
                        if (mMapListener != null && mMapListener.onMapZoom()) {
                            break;
                        }
                        // The relative spacing change is added to the scale: spacing going from
                        // 200 to 220 adds 0.1.
                        float tempScale = (float) ((newDist - oldDist) / oldDist);
                        mCurrentZoomScale += tempScale;
                        if (mCurrentZoomScale <= 0.3)
                            mCurrentZoomScale = (float) 0.3;
                        if (mCurrentZoomScale >= 2.5)
                            mCurrentZoomScale = (float) 2.5;
                        mCachedClickedView = null;
                        // At the minimum zoom the map cannot be shrunk below its natural size.
                        if (getZoom() == mMinZoom && mCurrentZoomScale < 1) {
                            mCurrentZoomScale = 1;
                        }
                        // Scale 2 at zoom z shows the same pixels as scale 1 at z+1, so the pinch
                        // scale is exchanged for a whole zoom step about the view centre, and the
                        // drag baseline and down position are reset to avoid a jump.
                        if (mCurrentZoomScale >= 2 && getZoom() < MAXIMUM_ZOOMLEVEL) {
                            // force zoom in when zoom changes due to pinch zoom
                            // in
                            reusablePoint.x = SIZE.x >> 1;
                            reusablePoint.y = SIZE.y >> 1;
                            zoomIn(reusablePoint);
                            mDownPosition = getMapPosition();
                            mCurrentZoomScale = 1.0f;
                            calculateMidPoint(mMidPoint, touchEvent);
                            if (mTouchStartPos == null) {
                                mTouchStartPos = new Point();
                            }
                            mTouchStartPos.set(mMidPoint.x, mMidPoint.y);
                        } else if (mCurrentZoomScale < 1 && getZoom() > mMinZoom) {
                            // force zoom out when zoom changes due to pinch zoom
                            // out
                            reusablePoint.x = SIZE.x >> 1;
                            // Mirror of the zoom-in case: scale just under 1 at zoom z is close to
                            // scale 2 at z-1, so the scale restarts at 2 one level out.
                            reusablePoint.y = SIZE.y >> 1;
                            zoomOut(reusablePoint);
                            mDownPosition = getMapPosition();
                            mCurrentZoomScale = 2.0f;
                            calculateMidPoint(mMidPoint, touchEvent);
                            if (mTouchStartPos == null) {
                                mTouchStartPos = new Point();
                            }
                            mTouchStartPos.set(mMidPoint.x, mMidPoint.y);
                        }
                        // Moves the baseline so the next step adds only the new change in spacing.
                        oldDist = newDist;
                    }
                    // Pivots the scale on the view centre, which is the point the forced zoom
                    // steps keep fixed.
                    matrix.postScale(mCurrentZoomScale, mCurrentZoomScale, SIZE.x >> 1, SIZE.y >> 1);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Ends the drag; the next down or intercepted move creates a new start point.
                mTouchStartPos = null;
                break;
            }
        }
        invalidate();
        return true;
    }
    /**
     * Turns off the traffic tile overlay and cancels the latest POI task, also removing it from
     * the executor queue when it has not started.
     */
    private void disableDrawingTraffic() {
        mDrawingTrafficEnabled = false;
        if (null != mUpdateTrafficPoiTask) {
            mUpdateTrafficPoiTask.cancel();
            trafficUpdateExecutor.remove(mUpdateTrafficPoiTask);
            mUpdateTrafficPoiTask = null;
        }
    }
    /**
     * Distance between the first two pointers, 0 with one pointer; pointers at (0,0) and (30,40)
     * give 50.
     */
    private static float spacing(MotionEvent rawEvent) {
        float x = 0;
        float y = 0;
        if (rawEvent.getPointerCount() > 1) {
            x = rawEvent.getX(0) - rawEvent.getX(1);
            y = rawEvent.getY(0) - rawEvent.getY(1);
        }
        return (float) Math.sqrt(x * x + y * y);
    }
    /**
     * Average of the first two pointers truncated to int, or the single pointer's position.
     */
    private static void calculateMidPoint(Point pointerMidPoint, MotionEvent event) {
        final float x;
        final float y;
        if (event.getPointerCount() > 1) {
            x = event.getX(0) + event.getX(1);
            y = event.getY(0) + event.getY(1);
            pointerMidPoint.x = (int) (x / 2);
            pointerMidPoint.y = (int) (y / 2);
        } else {
            pointerMidPoint.x = (int) event.getX(0);
            pointerMidPoint.y = (int) event.getY(0);
        }
    }
    /**
     * On the first layout the view centres on mInitialPosition and clears it; after that a resize
     * keeps the geographic point that was at the old centre in the middle. On API 11 to 13 with
     * hardware acceleration it switches to a software layer.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SIZE.set(w, h);
        if (mInitialPosition != null) {
            setMapCenter(mInitialPosition);
            mInitialPosition = null;
        } else {
            setMapCenter(getLongitudeLatitude(new Point(mMapPosition.x + oldw / 2, mMapPosition.y + oldh / 2)));
        }
        invalidate();
        if (Build.VERSION.SDK_INT >= 11 &&
                Build.VERSION.SDK_INT < 14 &&
                isHardwareAccelerated()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    /**
     * Shades everything outside the outline path with translucent grey and strokes the outline in
     * green. The screen rectangle is padded by the larger of 40 pixels and a tenth of the smaller
     * canvas side, 108 pixels for a 1080-wide portrait canvas. Both paints are created once and
     * then reused.
     */
    private void drawSpiderRange(Canvas canvas) {
        if (mSpiderOutsideAreaPaint == null) {
            mSpiderOutsideAreaPaint = new Paint();
            mSpiderOutsideAreaPaint.setAntiAlias(true);
            mSpiderOutsideAreaPaint.setStrokeWidth(5f);
            mSpiderOutsideAreaPaint.setStyle(Paint.Style.FILL);
            mSpiderOutsideAreaPaint.setColor(0x80808080);
            mSpiderOutsideAreaPaint.setStrokeJoin(Paint.Join.ROUND);
            mSpiderOutsideAreaPaint.setStrokeCap(Paint.Cap.ROUND);
            mSpiderOutsideAreaPaint.setPathEffect(new CornerPathEffect(20));
        }
        final int screenDim = Math.min(canvas.getWidth(), canvas.getHeight());
        int extraSpaceBeyondScreen = Math.max(40, screenDim / 10);
        final RectF screenRect = new RectF(-extraSpaceBeyondScreen, -extraSpaceBeyondScreen, canvas.getWidth()
                + extraSpaceBeyondScreen, canvas.getHeight() + extraSpaceBeyondScreen);
        // Without an outline path nothing is drawn, not even the grey shade.
        if (mSpiderPath != null && !mSpiderPath.isEmpty()) {
            if (mSpiderBorderPaint == null) {
                mSpiderBorderPaint = new Paint();
                mSpiderBorderPaint.setAntiAlias(true);
                mSpiderBorderPaint.setStrokeWidth(5f);
                mSpiderBorderPaint.setStyle(Paint.Style.STROKE);
                mSpiderBorderPaint.setColor(0xFF2C8123);
                mSpiderBorderPaint.setStrokeJoin(Paint.Join.ROUND);
                mSpiderBorderPaint.setStrokeCap(Paint.Cap.ROUND);
                mSpiderBorderPaint.setPathEffect(new CornerPathEffect(20));
            }
            Path toDraw = new Path();
            Path screenPath = new Path();
            screenPath.addRect(screenRect, Path.Direction.CW);
            boolean wholeSpiderInScreen = true;
            for (Point point : mSpiderPoints) {
                wholeSpiderInScreen &= screenRect.contains(point.x, point.y);
            }
            // When the outline fits in the padded rectangle, the outline is stroked first and the
            // padded rectangle is then added to the same path before it is filled grey.
            if (wholeSpiderInScreen) {
                toDraw.set(mSpiderPath);
                canvas.drawPath(toDraw, mSpiderBorderPaint);
                toDraw.addRect(screenRect, Path.Direction.CW);
            } else {
                // Otherwise the visible part of the outline is intersected with the padded
                // rectangle, and the reverse difference leaves the padded rectangle minus that
                // part, which is both stroked and filled.
                toDraw.op(screenPath, mSpiderPath, Path.Op.INTERSECT);
                toDraw.op(screenPath, Path.Op.REVERSE_DIFFERENCE);
                canvas.drawPath(toDraw, mSpiderBorderPaint);
            }
            canvas.drawPath(toDraw, mSpiderOutsideAreaPaint);
        }
    }
    /**
     * Draws in order: tiles row by row, the outline shade, geometric layers in insertion order,
     * markers in ascending z order, then moves balloon child views into place. If any tile was
     * still missing, a repaint is posted so tiles appear as they finish loading.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        boolean needsInvalidating = false;
        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();
        // Calculate the range of tiles that should be visible.
        int tileFromX = (int) Math.floor((mMapPosition.x) / (double) mTileSize);
        // The range covers every tile overlapping the view; with mMapPosition.x 300, width 1080
        // and 256-pixel tiles, columns 1 to 5 are drawn and the first starts at x 256-300=-44.
        int tileFromY = (int) Math.floor((mMapPosition.y) / (double) mTileSize);
        int tileEndX = (int) Math.ceil((mMapPosition.x + viewWidth) / (double) mTileSize);
        int tileEndY = (int) Math.ceil((mMapPosition.y + viewHeight) / (double) mTileSize);
        int offsetX;
        int offsetY = tileFromY * mTileSize - mMapPosition.y;
        for (int tileY = tileFromY; tileY < tileEndY; tileY++) {
            offsetX = tileFromX * mTileSize - mMapPosition.x;
            for (int tileX = tileFromX; tileX < tileEndX; tileX++) {
                // needsInvalidating collects whether any visible tile lacked its image.
                needsInvalidating |= paintTile(canvas, offsetX, offsetY, tileX, tileY);
                offsetX += mTileSize;
            }
            offsetY += mTileSize;
        }
        drawSpiderRange(canvas);
        if (mGeometricLayers != null && !mGeometricLayers.isEmpty()) {
            for (TTGeometricLayer layer : mGeometricLayers) {
                layer.draw(canvas);
            }
        }
        synchronized (mMapMarkersMutex) {
            // The marker list is copied and sorted under the lock so that later markers with a
            // higher z-index are drawn on top.
            List<TTMarker> sortedMarkers = new ArrayList<TTMarker>(mMapMarkers);
            Collections.sort(sortedMarkers, MARKER_SORTER);
            for (TTMarker ttMarker : sortedMarkers) {
                drawMarker(canvas, ttMarker);
            }
            // Balloon views are child views, so they are positioned with setX and setY instead of
            // being drawn on the canvas.
            for (TTMarker ttMarker : mMapMarkers) {
                if (ttMarker.isBalloonShown() && ttMarker.getBalloon() != null) {
                    View view = ttMarker.getBalloon();
                    view.buildDrawingCache();
                    final int viewBalloonWidth = view.getWidth();
                    final int viewBalloonHeight = view.getHeight();
                    SDKUtils.PointDouble offset = ttMarker.getBalloonOffset();
                    Coordinates location = ttMarker.getBalloonCoordinates();
                    Point itemPos = computePosition(location.latitude, location.longitude);
                    itemPos.x -= mMapPosition.x;
                    itemPos.y -= mMapPosition.y;
                    // This point is computed without the pinch matrix and is replaced a few lines
                    // below.
                    reusablePoint.set((int) (itemPos.x - viewBalloonWidth * offset.x), (int) (itemPos.y - viewBalloonHeight * offset.y));
                    mDrawMatrix.reset();
                    mDrawMatrix.postTranslate(itemPos.x, itemPos.y);
                    mDrawMatrix.postConcat(matrix);
                    // Runs the marker's screen position through the pinch matrix so the balloon
                    // follows the scaled map.
                    mDrawMatrix.getValues(reusableArray);
                    mDrawMatrix.set(null);
                    int x = (int) reusableArray[Matrix.MTRANS_X];
                    int y = (int) reusableArray[Matrix.MTRANS_Y];
                    // The offset is a fraction of the balloon size; a 200x100 balloon with offset
                    // 0.5,0.5 at marker point (600,400) is placed at (500,350), centred on the
                    // point.
                    x = (int) (x - viewBalloonWidth * offset.x);
                    y = (int) (y - viewBalloonHeight * offset.y);
                    mDrawMatrix.setTranslate(x, y);
                    reusablePoint.set(x, y);
                    view.setY(y);
                    view.setX(x);
                }
            }
        }
        // postInvalidate schedules another frame, so frames keep being requested until every
        // visible tile has its image.
        if (needsInvalidating) {
            forceRepaint();
        }
        if (mCachedClickedView != null) {
            mCachedClickedView.setPressed(false);
            mCachedClickedView = null;
        }
    }
    /**
     * Markers that are null, hidden or outside the screen are skipped, and the GPS marker is drawn
     * rotated.
     */
    private void drawMarker(Canvas canvas, TTMarker ttMarker) {
        if (ttMarker != null && ttMarker.isVisible() && ttMarker.isMarkerInBoundsOfTheScreen()) {
            if (ttMarker == mGpsLocationMarker) {
                drawAndRotateGpsLocationMarker(canvas);
            } else {
                drawVisibleMarker(canvas, ttMarker);
            }
        }
    }
    /**
     * Rotates the canvas about the marker's screen centre by the marker's degrees, and restores it
     * afterwards so the rotation does not affect later markers.
     */
    private void drawAndRotateGpsLocationMarker(Canvas canvas) {
        float degrees = mGpsLocationMarker.getDegrees();
        float centreX = mGpsLocationMarker.getPositionInScreen().exactCenterX();
        float centreY = mGpsLocationMarker.getPositionInScreen().exactCenterY();
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.rotate(degrees, centreX, centreY);
        drawVisibleMarker(canvas, mGpsLocationMarker);
        canvas.restore();
    }
    /**
     * Passes both the whole zoom and the pinch scale to the marker before it draws.
     */
    private void drawVisibleMarker(Canvas canvas, TTMarker ttMarker) {
        ttMarker.setZoom(getZoom(), mCurrentZoomScale);
        ttMarker.draw(canvas);
    }
    /**
     * Draws one base tile at a screen offset followed by the pinch matrix; tiles outside 0 to (1
     * << zoom)-1 are skipped, so the map does not wrap. Each lookup also marks the tile as
     * recently used in the cache. Returns true when the real map image was not available.
     */
    private boolean paintTile(final Canvas canvas, final int offsetX, final int offsetY, final int tileX, final int tileY) {
        if (!sTileDrawingEnabled)
            return false;
        boolean needsInvalidating = false;
        if (tileX >= 0 && tileX < getXTileCount() && tileY >= 0 && tileY < getYTileCount()) {
            Bitmap tile = null;
            final TileFetcher mapTileImage;
            // While animateTo(TTMarker) has map drawing suspended, no map tile is looked up, so
            // placeholders are shown.
            if (mDrawingMapEnabled) {
                mapTileImage = mMapTileCache.get(tileX, tileY, getZoom());
                tile = mapTileImage.getImage();
            }
            if (tile != null) {
                // Matrix copy..could have just been updated...
                // so reset
                mDrawMatrix.reset();
                mDrawMatrix.postTranslate(offsetX, offsetY);
                mDrawMatrix.postConcat(matrix);
                canvas.drawBitmap(tile, mDrawMatrix, null);
            } else {
                // The placeholder matches the tile size: true selects the 512-pixel version.
                final Bitmap defaultTile = TileFetcher.getDefaultTile(mTileSize == 512 ? true : false);
                if (defaultTile != null) {
                    mDrawMatrix.reset();
                    mDrawMatrix.postTranslate(offsetX, offsetY);
                    mDrawMatrix.postConcat(matrix);
                    canvas.drawBitmap(defaultTile, mDrawMatrix, null);
                }
                // A missing image asks onDraw to schedule another frame.
                needsInvalidating = true;
            }
            if (mDrawingTrafficEnabled) {
                // The traffic overlay is drawn on top with mDrawMatrix as last set above.
                TileFetcher trafficTileImage = mTrafficTileCache.get(tileX, tileY, getZoom());
                if (trafficTileImage.getImage() != null) {
                    canvas.drawBitmap(trafficTileImage.getImage(), mDrawMatrix, null);
                }
            }
        }
        return needsInvalidating;
    }
    public static void setTileDrawingEnabled(final boolean pTileDrawingEnabled) {
        sTileDrawingEnabled = pTileDrawingEnabled;
    }
    /**
     * Converts the view's top-left and bottom-right corners, with the pinch scale undone, into a
     * coordinate box. Fresh Points are passed because convertScreenPointToCoordinates changes its
     * argument.
     */
    public CoordinatesBox getMapCoordinateBox() {
        Point p = new Point(0, 0);
        Coordinates upperLeftCorner = convertScreenPointToCoordinates(p);
        p = new Point(getWidth(), getHeight());
        Coordinates lowerRightCorner = convertScreenPointToCoordinates(p);
        return new CoordinatesBox(upperLeftCorner, lowerRightCorner);
    }
    /**
     * Returns a copy, so a caller can keep it as a snapshot while the position changes.
     */
    private Point getMapPosition() {
        return new Point(mMapPosition.x, mMapPosition.y);
    }
    /**
     * Clamps the top-left to at least 0, and to at most the world size minus half the view, so the
     * view centre cannot pass the world's far edge; at zoom 3 with 256-pixel tiles and a
     * 1000-pixel-wide view, x is capped at 2048-500=1548. Nothing changes when the position is the
     * same.
     */
    private void setMapPosition(int positionX, int positionY) {
        if (mMapPosition.x != positionX || mMapPosition.y != positionY) {
            mMapPosition.x = positionX;
            mMapPosition.y = positionY;
            if (mMapPosition.x < 0) {
                mMapPosition.x = 0;
            }
            if (mMapPosition.y < 0) {
                mMapPosition.y = 0;
            }
            if (mMapPosition.x > getXMax() - SIZE.x / 2) {
                mMapPosition.x = getXMax() - SIZE.x / 2;
            }
            if (mMapPosition.y > getYMax() - SIZE.y / 2) {
                mMapPosition.y = getYMax() - SIZE.y / 2;
            }
        }
    }
    public int getZoom() {
        return mZoom;
    }
    /**
     * Sets the minimum zoom to 5 when restricted, else to MINIMUM_ZOOMLEVEL; if the current zoom
     * is now below it, setMapZoom raises it while keeping the geographic centre.
     */
    protected void restrictZoomOut(boolean restricted) {
        mMinZoom = restricted ? 5 : MINIMUM_ZOOMLEVEL;
        if (mZoom < mMinZoom) {
            setMapZoom(mZoom);
            invalidate();
        }
    }
    /**
     * Recomputes the world size for the new level and, only when the level crosses
     * START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL in either direction (14 to 15 or 15 to 14, not 15 to
     * 16), posts a traffic incident refresh. Callers keep the centre themselves, since pixel
     * positions change with the zoom.
     */
    private void setZoom(int pZoom) {
        final int lastZoom = mZoom;
        if (pZoom != mZoom) {
            mZoom = Math.min(MAXIMUM_ZOOMLEVEL, pZoom);
            mZoom = Math.max(mMinZoom, pZoom);
            mMapSize.x = getXMax();
            mMapSize.y = getYMax();
            if (lastZoom >= START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL && mZoom < START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL
                    || lastZoom < START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL && mZoom >= START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL) {
                // once the caller has centred the map at the new zoom, so that the box asked for is the one shown
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTrafficPoi();
                    }
                });
            }
        }
    }
    /**
     * Clamps the level to between mMinZoom and MAXIMUM_ZOOMLEVEL (a request for 20 becomes 18),
     * and saves the geographic centre before changing the zoom so it can be restored, because
     * every world-pixel position doubles or halves with each level.
     */
    public void setMapZoom(final int pZoom) {
        int zoom = pZoom;
        if (pZoom > MAXIMUM_ZOOMLEVEL)
            zoom = MAXIMUM_ZOOMLEVEL;
        if (pZoom < mMinZoom)
            zoom = mMinZoom;
        final Coordinates coordinates = getMapCenter();
        setZoom(zoom);
        setMapCenter(coordinates);
    }
    /**
     * At the maximum level the same zoom is applied again, which recentres without notifying the
     * listener; either way the pinch scale returns to 1 and a repaint is posted.
     */
    public void zoomIn() {
        if (getZoom() < MAXIMUM_ZOOMLEVEL) {
            setMapZoom(mZoom + 1);
            if (mMapListener != null) {
                mMapListener.onMapZoom();
            }
        } else {
            setMapZoom(getZoom());
        }
        mCurrentZoomScale = 1.0f;
        forceRepaint();
    }
    /**
     * Mirror of zoomIn, bounded below by mMinZoom.
     */
    public void zoomOut() {
        if (getZoom() > mMinZoom) {
            setMapZoom(mZoom - 1);
            if (mMapListener != null) {
                mMapListener.onMapZoom();
            }
        } else {
            setMapZoom(getZoom());
        }
        mCurrentZoomScale = 1.0f;
        forceRepaint();
    }
    /**
     * delta is a screen point with the pinch scale already undone; the coordinate under it becomes
     * the centre one level deeper, and the pinch scale returns to 1. Does nothing at the maximum
     * level.
     */
    private void zoomIn(Point delta) {
        if (getZoom() < MAXIMUM_ZOOMLEVEL) {
            if (!mHighMem) {
                trimCache();
            }
            Point currentPosition = getMapPosition();
            currentPosition.x += delta.x;
            currentPosition.y += delta.y;
            Coordinates pivotPointLatLong = getLongitudeLatitude(currentPosition);
            this.setZoom(getZoom() + 1);
            this.setMapCenter(pivotPointLatLong);
            mCurrentZoomScale = 1;
        }
    }
    private void zoomOut(Point delta) {
        if (getZoom() > mMinZoom) {
            if (!mHighMem) {
                trimCache();
            }
            Point currentPosition = getMapPosition();
            currentPosition.x += delta.x;
            currentPosition.y += delta.y;
            Coordinates pivotPointLatLong = getLongitudeLatitude(currentPosition);
            this.setZoom(getZoom() - 1);
            this.setMapCenter(pivotPointLatLong);
            mCurrentZoomScale = 1;
        }
    }
    /**
     * Tiles per axis, 2^zoom; at level 18 with 512-pixel tiles the world is 2^27 pixels wide,
     * which fits in an int.
     */
    private int getXTileCount() {
        return 1 << mZoom;
    }
    private int getYTileCount() {
        return 1 << mZoom;
    }
    private int getXMax() {
        return mTileSize * getXTileCount();
    }
    private int getYMax() {
        return mTileSize * getYTileCount();
    }
    /**
     * World-pixel point at the middle of the view at the current zoom.
     */
    private Point getCenterPosition() {
        Point size = getSize();
        return new Point(mMapPosition.x + size.x / 2, mMapPosition.y + size.y / 2);
    }
    private Point getSize() {
        return SIZE;
    }
    public Coordinates getMapCenter() {
        return getLongitudeLatitude(getCenterPosition());
    }
    /**
     * Until the first onSizeChanged, mInitialPosition is not null, so updating it makes the first
     * layout use the latest request. Before layout the width and height are 0 and SIZE is left as
     * it was.
     */
    public void setMapCenter(double latitude, double longitude) {
        if (mInitialPosition != null) {
            synchronized (mInitialPositionMutex) {
                mInitialPosition.latitude = latitude;
                mInitialPosition.longitude = longitude;
            }
        }
        if (getWidth() != 0 && getHeight() != 0) {
            SIZE.set(getWidth(), getHeight());
        }
        setCenterPosition(computePosition(latitude, longitude));
    }
    /**
     * Undoes the pinch scale around the view centre, writes the result back into the caller's
     * Point, then converts at the current zoom; with scale 2 and a 1000-pixel-wide view, screen x
     * 900 maps to 700.
     */
    public Coordinates convertScreenPointToCoordinates(Point delta) {
        double newCurrentX, newCurrentY;
        newCurrentX = (delta.x - SIZE.x / 2) * (1.0d / mCurrentZoomScale); // careful of integer division
        newCurrentY = (delta.y - SIZE.y / 2) * (1.0d / mCurrentZoomScale); // careful of integer division
        delta.x = (int) newCurrentX + (SIZE.x / 2);
        delta.y = (int) newCurrentY + (SIZE.y / 2);
        return getLongitudeLatitude(new Point(getMapPosition().x + delta.x, getMapPosition().y + delta.y));
    }
    public void setMapCenter(Coordinates position) {
        if (position != null) {
            setMapCenter(position.latitude, position.longitude);
        }
    }
    /**
     * Cancels a running fling or animation first so its next frame does not move the map away
     * again.
     */
    private void setCenterPosition(Point position) {
        if (moveAnimator.isFlinging()) {
            moveAnimator.cancel();
        }
        final Point size = getSize();
        setMapPosition(position.x - size.x / 2, position.y - size.y / 2);
    }
    /**
     * Inverse projection at the current zoom.
     */
    private Coordinates getLongitudeLatitude(Point position) {
        final int lZoom = getZoom();
        return new Coordinates(position2lat(position.y, lZoom), position2lon(position.x, lZoom));
    }
    protected Point computePosition(Coordinates coordinates) {
        return computePosition(coordinates.getLat(), coordinates.getLon());
    }
    /**
     * Forward projection at the current zoom, floored to whole world pixels.
     */
    protected Point computePosition(final double pLatitude, final double pLongitude) {
        int zoom = getZoom();
        int lx = lon2position(pLongitude, zoom);
        int ly = lat2position(pLatitude, zoom);
        return new Point(lx, ly);
    }
    protected Point computePosition(final double pLatitude, final double pLongitude, int zoom) {
        int lx = lon2position(pLongitude, zoom);
        int ly = lat2position(pLatitude, zoom);
        return new Point(lx, ly);
    }
    /**
     * Animates to the midpoint of the two coordinates, moved south by 14% of their latitude span;
     * latitudes 52.0 and 52.2 give 52.1-0.028=52.072.
     */
    private void setMapCenterForCoordinates(Coordinates coorStart, Coordinates coorEnd) {
        double newLatitude = (coorStart.getLat() + coorEnd.getLat()) / 2;
        double newLongitude = (coorStart.getLon() + coorEnd.getLon()) / 2;
        newLatitude -= Math.abs(coorStart.getLat() - coorEnd.getLat()) * HALF_OF_TRAFFIC_BAR_IN_PERCENTAGE;
        animateTo(newLatitude, newLongitude);
    }
    /**
     * Raises the whole zoom while the fitted scale is at least 2, since each level doubles the
     * pixel distance and halves the fitted scale; at level 18 calculateZoomScale caps the scale at
     * 2 and the 15% margin brings it to 1.7, which ends the loop. The map is then centred and the
     * pinch matrix rebuilt from the final scale.
     */
    private void setCurrentZoomScaleForCoordinates(final Coordinates[] coorEndAndStart, int trafficInformationBarHeight) {
        mCurrentZoomScale = calculateZoomScale(coorEndAndStart, trafficInformationBarHeight);
        while (mCurrentZoomScale >= 2) {
            setMapZoom(getZoom() + 1);
            mCurrentZoomScale = calculateZoomScale(coorEndAndStart, trafficInformationBarHeight);
        }
        setMapCenterForCoordinates(coorEndAndStart[0], coorEndAndStart[1]);
        matrix.reset();
        matrix.postScale(mCurrentZoomScale, mCurrentZoomScale, SIZE.x >> 1, SIZE.y >> 1);
    }
    /**
     * Divides the available width, and the height minus the bar, by the pixel span on each axis
     * and keeps the smaller ratio, then takes off 15%. Example: width 1000 over 400 gives 2.5,
     * height 1600-100 over 1000 gives 1.5, so the result is 1.5-0.225=1.275. A zero span makes
     * that ratio Infinity in float division, so the other axis is used.
     */
    private float calculateZoomScale(final Coordinates[] coorEndAndStart, int trafficInformationBarHeight) {
        Point point1 = computePosition(coorEndAndStart[0]);
        Point point2 = computePosition(coorEndAndStart[1]);
        double diffInWidth = Math.abs(point2.x - point1.x);
        double diffInHeight = Math.abs(point2.y - point1.y);
        int widthZoomFactor, heightZoomFactor;
        widthZoomFactor = getWidth();
        heightZoomFactor = getHeight() - trafficInformationBarHeight;
        float widthRatio = widthZoomFactor / (float) diffInWidth;
        float heightRatio = heightZoomFactor / (float) diffInHeight;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "wr:" + widthRatio + "w/d: " + widthZoomFactor + "|" + diffInWidth);
            Log.d(TAG, "hr:" + heightRatio + "w/d: " + heightZoomFactor + "|" + diffInHeight);
        }
        // Also stores the unreduced ratio in mCurrentZoomScale; the caller overwrites it with the
        // reduced value.
        mCurrentZoomScale = widthRatio > heightRatio ? heightRatio : widthRatio;
        if (getZoom() == MAXIMUM_ZOOMLEVEL && mCurrentZoomScale > 2) {
            mCurrentZoomScale = 2;
        }
        float tmpScale = mCurrentZoomScale * OFFSET_AROUND_ROUTE;
        return mCurrentZoomScale - tmpScale;
    }
    /**
     * Linear map from world pixels to longitude: x at half the world width gives 0 degrees, x 0
     * gives -180.
     */
    private double position2lon(final int pX, final int pZoom) {
        final double xMax = this.mTileSize * (1 << pZoom);
        return (double) pX / xMax * 360.0 - 180;
    }
    /**
     * Inverse Web Mercator, latitude = atan(sinh(pi*(1-2y/yMax))); y at half the height gives 0
     * degrees and y 0 gives about 85.05 degrees.
     */
    private double position2lat(final int pY, final int pZoom) {
        final double yMax = this.mTileSize * (1 << pZoom);
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * pY / yMax)));
    }
    /**
     * Example: longitude 90 at zoom 1 with 256-pixel tiles gives floor(270/360*512)=384.
     */
    private int lon2position(final double pLon, final int pZoom) {
        final double xMax = this.mTileSize * (1 << pZoom);
        return (int) Math.floor((pLon + 180) / 360 * xMax);
    }
    /**
     * Forward Web Mercator using ln(tan + sec) of the latitude; latitude 0 gives exactly half the
     * world height, and the result is floored to a whole pixel.
     */
    private int lat2position(final double pLat, final int pZoom) {
        final double yMax = this.mTileSize * (1 << pZoom);
        final double sec = 1 / Math.cos(Math.toRadians(pLat));
        final double lat2y = (1 - (Math.log(Math.tan(Math.toRadians(pLat)) + sec) / Math.PI)) / 2;
        return (int) Math.floor(lat2y * yMax);
    }
    /**
     * Converts coordinates to a screen point: world pixel at the current zoom, minus the top-left,
     * then through the pinch matrix.
     */
    public Point toScreenPosition(Coordinates point) {
        Point mapPoint = computePosition(point.latitude, point.longitude, mZoom);
        mapPoint.x -= mMapPosition.x;
        mapPoint.y -= mMapPosition.y;
        Matrix drawMatrix = new Matrix();
        drawMatrix.reset();
        drawMatrix.postTranslate(mapPoint.x, mapPoint.y);
        drawMatrix.postConcat(matrix);
        drawMatrix.getValues(reusableArray);
        int x = (int) reusableArray[Matrix.MTRANS_X];
        int y = (int) reusableArray[Matrix.MTRANS_Y];
        mapPoint.x = x;
        mapPoint.y = y;
        return mapPoint;
    }
    private TTMapListener getListener() {
        return mMapListener;
    }
    public void setListener(TTMapListener pListener) {
        mMapListener = pListener;
    }
    /**
     * Moves the GPS marker and forwards the fix with its accuracy to the map listener; null fixes
     * are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        if (mGpsLocationMarker != null) {
            mGpsLocationMarker.setLocation(new Coordinates(location.getLatitude(), location.getLongitude()));
        }
        if (mMapListener != null) {
            mMapListener.onLocationChanged(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    /**
     * Enabling cancels any pending POI task, turns the overlay back on and restarts the refresh
     * chain at once. Disabling also removes every traffic incident marker and empties the traffic
     * tile cache.
     */
    public void setTrafficEnabled(boolean enabled) {
        mIsTrafficEnabled = enabled;
        if (enabled) {
            disableDrawingTraffic();
            mDrawingTrafficEnabled = true;
            refreshTraffic();
        } else {
            disableDrawingTraffic();
            clearTrafficsIncidents();
            mTrafficTileCache.trim();
        }
    }
    /**
     * Showing registers for location updates and seeds the GPS marker; hiding unregisters from the
     * LocationManager.
     */
    public void setShowGPSLocation(boolean visible) {
        if (visible) {
            this.setupLocationManager();
        } else {
            this.removeLocationManager();
        }
    }
    /**
     * Clears every marker's balloon flag under the marker lock, posts a repaint and lowers the
     * minimum zoom to MINIMUM_ZOOMLEVEL.
     */
    public void closeAllBalloons() {
        synchronized (mMapMarkersMutex) {
            for (TTMarker ttMarker : mMapMarkers) {
                if (ttMarker != null) {
                    ttMarker.setShowBalloon(false);
                }
            }
        }
        forceRepaint();
        restrictZoomOut(false);
    }
    /**
     * Clears the caller's list, then fills it with markers of the given type; in this class
     * traffic incidents use type 1 and the GPS marker type 3.
     */
    public void populateArrayOfMarkers(ArrayList<TTMarker> markers, int type) {
        if (markers == null) {
            return;
        }
        markers.clear();
        synchronized (mMapMarkersMutex) {
            for (TTMarker ttMarker : mMapMarkers) {
                if (ttMarker != null && ttMarker.getType() == type) {
                    markers.add(ttMarker);
                }
            }
        }
    }
    /**
     * The outer lock is re-entered by each addMarker call, so the whole batch is added without
     * another thread's change in between.
     */
    public void addMarkers(ArrayList<TTMarker> markers) {
        if (markers == null) {
            return;
        }
        synchronized (mMapMarkersMutex) {
            for (TTMarker marker : markers) {
                addMarker(marker);
            }
        }
    }
    public void removeMarkers(ArrayList<TTMarker> markers) {
        if (markers == null) {
            return;
        }
        synchronized (mMapMarkersMutex) {
            for (TTMarker marker : markers) {
                removeMarker(marker);
            }
        }
    }
    /**
     * The contains check keeps a marker from being queued twice; setting the parent links the
     * marker to this view.
     */
    public void addMarker(TTMarker marker) {
        synchronized (mMapMarkersMutex) {
            if (!mMapMarkers.contains(marker)) {
                mMapMarkers.add(marker);
                marker.setParent(this);
            }
        }
    }
    /**
     * The marker is disposed only if it was actually in the queue.
     */
    public void removeMarker(TTMarker marker) {
        synchronized (mMapMarkersMutex) {
            if (mMapMarkers.remove(marker)) {
                marker.dispose();
            }
        }
    }
    /**
     * Tags the marker as type 3 and adds it; drawMarker recognises it by identity and draws it
     * rotated.
     */
    public void setLocationMarker(TTMarker item) {
        mGpsLocationMarker = item;
        mGpsLocationMarker.setType(3);
        addMarker(item);
    }
    /**
     * Expects the marker's tag to be a TrafficPoi, as set in handleTraffic; any other tag type
     * throws ClassCastException here when a map listener is set.
     */
    @Override
    public void markerTapEvent(TTMarker marker) {
        if (mMapListener != null) {
            TrafficPoi pointOfInterest = (TrafficPoi) marker.getTag();
            mMapListener.trafficIncidentTap(pointOfInterest);
        }
    }
    public void adjustMapZoomToCoordinates(Coordinates from, Coordinates to) {
        adjustMapZoomToCoordinates(from, to, ZERO_HEIGHT_OFFSET);
    }
    /**
     * First estimates a whole zoom from the pixel distance at level 18 on each axis: a 1000-pixel
     * span gives log2(156543.03*256/1000), about 15.3, so 15, and the smaller axis result plus one
     * (16) is applied. Then the fractional scale and centre are fitted.
     */
    public void adjustMapZoomToCoordinates(Coordinates from, Coordinates to, int heightOffset) {
        if ((from == null) || (to == null)) {
            return;
        }
        double dij = lon2position(from.longitude, MAXIMUM_ZOOMLEVEL)
                - lon2position(to.longitude, MAXIMUM_ZOOMLEVEL);
        if (dij < 0) {
            dij = -dij;
        }
        // Identical longitudes give dij 0, a division result of Infinity, and an int cast of
        // Integer.MAX_VALUE, which the cap below turns into 18.
        int mX = (int) (Math.log(METERS_PER_PIXELS[0] * mTileSize / dij) / Math.log(2));
        dij = lat2position(from.latitude, MAXIMUM_ZOOMLEVEL)
                - lat2position(to.latitude, MAXIMUM_ZOOMLEVEL);
        if (dij < 0) {
            dij = -dij;
        }
        int mY = (int) (Math.log(METERS_PER_PIXELS[0] * mTileSize / dij) / Math.log(2));
        int newZoom = (mY <= mX) ? mY : mX;
        newZoom = (newZoom > MAXIMUM_ZOOMLEVEL) ? MAXIMUM_ZOOMLEVEL : newZoom;
        // setMapZoom clamps again, so 18+1 stays at 18.
        setMapZoom(newZoom + 1);
        Coordinates[] coorEndAndStart = new Coordinates[]{from, to};
        setCurrentZoomScaleForCoordinates(coorEndAndStart, heightOffset);
        if (mMapListener != null) {
            mMapListener.onMapZoom();
        }
        invalidate();
    }
    /**
     * Creates the list on first use; layers are drawn in insertion order after the outline shade
     * and before the markers.
     */
    public void addGeometricLayer(TTGeometricLayer layer) {
        Log.d(TAG, "addGeometricLayer()");
        if (mGeometricLayers == null) {
            mGeometricLayers = new ArrayList<TTGeometricLayer>();
        }
        mGeometricLayers.add(layer);
        invalidate();
    }
    public void removeGeometricLayer(TTGeometricLayer layer) {
        if (mGeometricLayers != null) {
            mGeometricLayers.remove(layer);
            invalidate();
        }
    }
    /**
     * Removes and disposes the incident markers, then forgets them; the incidents lock is taken
     * before the marker lock, the same order as in handleTraffic.
     */
    private void clearTrafficsIncidents() {
        synchronized (mTrafficIncidentsMutex) {
            if (!mTrafficIncidents.isEmpty()) {
                removeMarkers(mTrafficIncidents);
                mTrafficIncidents.clear();
            }
        }
    }
    public void setZoomEnabled(boolean set) {
        mZoomEnabled = set;
    }
    public static long getCurrentTMI() {
        return currentTMI;
    }
    private static void setCurrentTMI(long currentTMI) {
        TTMapView.currentTMI = currentTMI;
    }
    /**
     * postInvalidate can be called from threads other than the UI thread.
     */
    void forceRepaint() {
        this.postInvalidate();
    }
    /**
     * Builds an asset path from the icon category padded to two digits, the traffic type and a
     * __stack suffix for clusters; for category 7 in a cluster the name starts traffic_07_ and
     * ends with the type and __stack.png. A missing asset raises IOException and returns null, so
     * the caller falls back.
     */
    private Drawable getTrafficViewFromResources(TrafficPoi pointOfInterest) {
        Drawable image = null;
        StringBuilder builder = new StringBuilder();
        String cluster = "";
        if (pointOfInterest.isCluster()) {
            cluster = "__stack";
        }
        builder.append("trafficicons/traffic_");
        if (pointOfInterest.iconCategory < 10) {
            builder.append("0");
        }
        builder.append(pointOfInterest.iconCategory).append("_").append(pointOfInterest.trafficType).append(cluster).append(".png");
        String filePath = builder.toString();
        try {
            Resources resources = mCurrentContext.getResources();
            InputStream inputStream = resources.getAssets().open(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            image = new BitmapDrawable(resources, bitmap);
        } catch (IOException e) {
        }
        return image;
    }
    /**
     * A new 30x30 yellow square with rounded corners on each call.
     */
    public static Drawable getDefaultTrafficIcon() {
        PaintDrawable defaultTrafficDrawable = new PaintDrawable(Color.YELLOW);
        defaultTrafficDrawable.setCornerRadius(5);
        defaultTrafficDrawable.setBounds(0, 0, 30, 30);
        return defaultTrafficDrawable;
    }
    /**
     * Same TrafficPoi tag expectation as markerTapEvent.
     */
    @Override
    public void balloonTapEvent(TTMarker marker) {
        if (mMapListener != null) {
            TrafficPoi pointOfInterest = (TrafficPoi) marker.getTag();
            mMapListener.trafficBalloonTap(pointOfInterest);
        }
    }
    public void setTapEnabled(boolean enabled) {
        mTapEnabled = enabled;
    }
    public void setLongPressEnabled(boolean enabled) {
        mLongPressEnabled = enabled;
    }
    /**
     * Only offers a balloon at zoom 15 and above with a listener set. The listener may change the
     * default centred offset, which is then stored on the marker; a null result makes
     * requestBalloon clear the marker's shown flag.
     */
    @Override
    public View onCreateBalloonView(TTMarker marker) {
        if (mMapListener != null && mZoom >= START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL) {
            SDKUtils.PointDouble offset = new SDKUtils.PointDouble(0.5, 0.5);
            TrafficPoi pointOfInterest = (TrafficPoi) marker.getTag();
            View balloonView = mMapListener.trafficBalloonCallback(pointOfInterest, offset);
            marker.setBalloonOffset(offset);
            return balloonView;
        }
        return null;
    }
    /**
     * Replaces all incident markers with markers built from the new data. Each icon comes from an
     * asset first, then from the listener at zoom 15 and above, then the default square. A
     * non-numeric traffic id makes Long.parseLong throw NumberFormatException.
     */
    void handleTraffic(TrafficData data) {
        if (data.trafficId != null) {
            setCurrentTMI(Long.parseLong(data.trafficId));
        } else {
            setCurrentTMI(-1);
        }
        clearTrafficsIncidents();
        Vector<TrafficPoi> pois = data.poiList;
        Enumeration<TrafficPoi> elements = pois.elements();
        while (elements.hasMoreElements()) {
            TrafficPoi poi = elements.nextElement();
            Drawable view = getTrafficViewFromResources(poi);
            if (view == null && getListener() != null && mZoom >= START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL) {
                view = getListener().trafficIconCallBack(poi);
            }
            if (view == null) {
                view = getDefaultTrafficIcon();
            }
            // Each marker is centred on its position and reports taps and balloon requests back to
            // this view.
            TTMarker marker = new TTMarker(view, poi.poiPosition, new SDKUtils.PointDouble(0.5, 0.5), this);
            marker.setTag(poi);
            marker.setType(1);
            synchronized (mTrafficIncidentsMutex) {
                mTrafficIncidents.add(marker);
            }
        }
        // The whole list is added in one batch under both locks, incidents lock first.
        synchronized (mTrafficIncidentsMutex) {
            addMarkers(mTrafficIncidents);
        }
        forceRepaint();
    }
    /**
     * For each marker showing a balloon, drops its balloon view and sets the shown flag again.
     */
    public void reOpenBalloons() {
        List<TTMarker> markers = new ArrayList<TTMarker>(mMapMarkers);
        for (TTMarker ttMarker : markers) {
            if (ttMarker.isBalloonShown()) {
                ttMarker.removeBalloon();
                ttMarker.setShowBalloon(true);
            }
        }
    }
    /**
     * When the marker is off screen, map tile lookups are suspended for the animation's 900 ms and
     * only placeholders are drawn; any earlier re-enable is removed so the newest call's timer
     * decides when drawing resumes.
     */
    public void animateTo(final TTMarker ttMarker) {
        animateTo(ttMarker, ANIMATE_TO_TTMARKER_DURATION);
        if (!ttMarker.isMarkerInBoundsOfTheScreen()) {
            mDrawingMapEnabled = false;
            removeCallbacks(mEnableDrawingMapRunnable);
            postDelayed(mEnableDrawingMapRunnable, ANIMATE_TO_TTMARKER_DURATION);
        }
    }
    /**
     * Posted so the marker's coordinates are read when the runnable runs; a marker without
     * coordinates causes no movement.
     */
    public void animateTo(final TTMarker marker, final int durationInMilis) {
        post(new Runnable() {
            @Override
            public void run() {
                Coordinates ttMarkerCoordinates = marker.getCenterCoordinates();
                if (ttMarkerCoordinates != null) {
                    animateTo(ttMarkerCoordinates.getLat(), ttMarkerCoordinates.getLon(), durationInMilis);
                }
            }
        });
    }
    public void animateTo(double latitude, double longitude) {
        animateTo(latitude, longitude, ANIMATE_TO_TTMARKER_DURATION);
    }
    /**
     * Scroller.startScroll takes a start point and a distance, so the distance is the target minus
     * the current centre; centre (1000,1000) and target (1300,900) give (300,-100).
     */
    private void animateTo(double latitude, double longitude, int duration) {
        if (moveAnimator.isFlinging()) {
            moveAnimator.cancel();
        }
        Point end = computePosition(latitude, longitude);
        int endOfWidth = SIZE.x / 2;
        int endOfHeight = SIZE.y / 2;
        Point firstEndPoint = new Point(end.x - mMapPosition.x - endOfWidth, end.y - mMapPosition.y - endOfHeight);
        Point secondEndPoint = new Point(mMapPosition.x + SIZE.x / 2, mMapPosition.y + SIZE.y / 2);
        moveAnimator.setDuration(duration);
        moveAnimator.start(secondEndPoint, firstEndPoint);
    }
    /**
     * Reaches RelativeLayout's addView directly, because the public addView(View) override throws.
     */
    protected void _addView(View v) {
        super.addView(v);
    }
    protected void _removeView(View v) {
        super.removeView(v);
    }
    @Override
    public void addView(View v) {
        throw new RuntimeException("TTMapView: Never call 'addView' on this class");
    }
    @Override
    public void removeView(View v) {
        throw new RuntimeException("TTMapView: Never call 'removeView' on this class");
    }
    /**
     * Removing the pending runnable before posting keeps a single refresh chain running.
     */
    public void refreshTraffic() {
        Log.d(TAG, "refreshTraffic()");
        removeCallbacks(mRefreshTrafficRunnable);
        post(mRefreshTrafficRunnable);
    }
    /**
     * Below zoom 15 incidents are cleared; otherwise a new task is queued unless the executor is
     * shut down, and a rejected submission is ignored. The newest task is kept so
     * disableDrawingTraffic can cancel it.
     */
    private void refreshTrafficPoi() {
        if (mZoom < START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL) {
            clearTrafficsIncidents();
        } else if (!trafficUpdateExecutor.isShutdown()) {
            mUpdateTrafficPoiTask = new TrafficUpdaterTask(this);
            try {
                trafficUpdateExecutor.submit(mUpdateTrafficPoiTask);
            } catch (RejectedExecutionException ex) {
            }
        }
    }
    /**
     * Releases every fetcher in both caches, empties them and then asks for garbage collection.
     */
    public void trimCache() {
        mMapTileCache.trim();
        mTrafficTileCache.trim();
        System.gc();
    }
    /**
     * Stops location updates and traffic work, shuts the traffic executor down so
     * refreshTrafficPoi submits nothing more, removes both posted runnables and destroys both tile
     * caches.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        removeLocationManager();
        disableDrawingTraffic();
        trafficUpdateExecutor.shutdown();
        removeCallbacks(mEnableDrawingMapRunnable);
        removeCallbacks(mRefreshTrafficRunnable);
        mMapTileCache.destroy();
        mTrafficTileCache.destroy();
    }
    /**
     * Least-recently-used pool of at most mCacheSize tile fetchers, one per tile key; when full,
     * the oldest fetcher is reset for the new tile instead of a new one being created. Only the
     * basic cache gets a disk cache, and only when external storage is mounted.
     */
    final class MemoryTileCache {
        private final String TAG = MemoryTileCache.class.getSimpleName();
        private final Map<CacheKey, TileFetcher> mPriorityMap;
        private final int mCacheSize;
        private final ThreadPoolExecutor mTileExecutor = buildThreadPool();
        private TileCache mTileCache;
        private final String mTileType;
        public MemoryTileCache(int maxTilesAllowed, String type) {
            this.mCacheSize = maxTilesAllowed;
            this.mTileType = type;
            // Insertion-ordered LinkedHashMap; the argument is only an initial capacity, and the
            // size limit is enforced in get.
            mPriorityMap = new LinkedHashMap<CacheKey, TileFetcher>(maxTilesAllowed);
            if ("basic".equals(type)) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        mTileCache = new TileCache(new File(getContext().getExternalCacheDir()
                                + File.separator
                                + "tiles" + File.separator + "map" + File.separator));
                    } catch (IOException ex) {
                        Log.e(TAG, "TileCache could not be created.", ex);
                    }
                }
            }
        }
        /**
         * Removing and re-putting the key moves it to the end of the iteration order, so the first
         * key is always the least recently requested one. With a capacity of 54, the 55th distinct
         * tile reuses the fetcher of the oldest.
         */
        public TileFetcher get(final int x, final int y, final int z) {
            CacheKey key = new CacheKey(x, y, z);
            TileFetcher tf = mPriorityMap.remove(key);
            if (tf == null) {
                if (mPriorityMap.size() < mCacheSize) {
                    tf = new TileFetcher(TTMapView.this, mTileType, x, y, mZoom, mTileCache, mTileExecutor);
                } else {
                    // reuse the least recently used fetcher
                    tf = mPriorityMap.remove(mPriorityMap.keySet().iterator().next());
                    tf.reset(x, y, mZoom);
                }
            }
            mPriorityMap.put(key, tf);
            return tf;
        }
        /**
         * Releases each fetcher and empties the map, so the next get for any tile starts a new
         * fetcher.
         */
        public void trim() {
            Collection<TileFetcher> fetchers = mPriorityMap.values();
            for (TileFetcher tf : fetchers) {
                tf.release();
            }
            mPriorityMap.clear();
        }
        public void destroy() {
            trim();
            if (mTileCache != null) {
                mTileCache.close();
            }
            mTileExecutor.shutdown();
        }
        /**
         * With core size 0, no thread limit and a SynchronousQueue, each task is handed to an idle
         * thread or a new one instead of waiting in a queue, and idle threads end after 60
         * seconds.
         */
        private ThreadPoolExecutor buildThreadPool() {
            int corePoolSize = 0;
            int maxPoolSize = Integer.MAX_VALUE;
            int keepAliveTime = 60;
            BlockingQueue<Runnable> poolWorkQueue = new SynchronousQueue<Runnable>(true);
            return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
                    TimeUnit.SECONDS, poolWorkQueue);
        }
        /**
         * Value key over tile x, y and zoom; equals and hashCode use all three so equal tiles find
         * the same fetcher.
         */
        private class CacheKey {
            private final int x;
            private final int y;
            private final int z;
            public CacheKey(final int tileX, final int tileY, final int zoom) {
                this.x = tileX;
                this.y = tileY;
                this.z = zoom;
            }
            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + x;
                result = prime * result + y;
                result = prime * result + z;
                return result;
            }
            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (getClass() != obj.getClass())
                    return false;
                CacheKey other = (CacheKey) obj;
                if (x != other.x || y != other.y || z != other.z)
                    return false;
                return true;
            }
        }
    }
    /**
     * One animator per view that drives a Scroller by reposting itself once per frame; the
     * scroller works in world-pixel coordinates of the view centre, which run turns back into a
     * top-left position.
     */
    private class MoveAnimator implements Runnable {
        private final Scroller scroller;
        private boolean cancel = false;
        private int duration = 1000;

        public MoveAnimator() {
            // we use the decelerator interpolator for all
            // animations
            scroller = new Scroller(mCurrentContext, new DecelerateInterpolator());
        }

        /**
         * The flag makes the next run return at once, which stops a frame that is already posted,
         * and is then reset there; forceFinished stops the scroller.
         */
        public void cancel() {
            cancel = true;
            scroller.forceFinished(true);
        }

        /**
         * Two points mean startScroll from the first with the second as distance and the
         * configured duration; three mean a fling from the first with the second as velocity and
         * plus or minus the third as bounds. The first frame is posted at once.
         */
        public void start(Point... points) {
            if (points.length == 2) {
                final Point startPoi = points[0];
                final Point endPoi = points[1];
                scroller.startScroll(startPoi.x, startPoi.y, endPoi.x, endPoi.y, duration);
            } else {
                final Point from = points[0];
                final Point velocity = points[1];
                final Point max = points[2];
                scroller.fling(from.x, from.y, velocity.x, velocity.y, -max.x, max.x, -max.y, max.y);
            }
            post(this);
        }

        /**
         * Each frame notifies the listener, advances the scroller and moves the map, reposting
         * itself while it runs. When the motion ends with traffic on at zoom 15 or above,
         * incidents are refreshed for the new area.
         */
        @Override
        public void run() {
            if (cancel) {
                this.cancel = false;
                return;
            }
            if (mMapListener != null) {
                mMapListener.onScroll();
            }
            boolean stillFlying = scroller.computeScrollOffset();
            int newX = scroller.getCurrX();
            int newY = scroller.getCurrY();
            setMapPosition(newX - SIZE.x / 2, newY - SIZE.y / 2);
            invalidate();
            if (stillFlying) {
                post(this);
            } else if (mIsTrafficEnabled && mZoom >= START_SHOWING_TRAFFIC_POI_ZOOM_LEVEL) {
                refreshTrafficPoi();
            }
        }

        /**
         * True for any running scroll, including timed animateTo moves, not only flings.
         */
        boolean isFlinging() {
            return !scroller.isFinished();
        }

        /**
         * Applies to the next startScroll only; flings ignore it.
         */
        public void setDuration(int durationInMilis) {
            duration = durationInMilis;
        }
    }
}
