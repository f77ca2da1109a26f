/*
 * Base map layer that draws the first leg of a calculated route as a two-stroke polyline. setRoute
 * copies the leg's points into coordinates. Each draw then rebuilds a screen path from the points
 * inside the slightly enlarged visible box. Only every Nth point is taken, with N chosen from the
 * zoom level. Subclasses supply the outline and inside paints, which are stroked in that order
 * onto an offscreen bitmap, and the bitmap is then drawn onto the map canvas. dispose frees the
 * bitmap.
 */
package com.obsatro.mydrive.trafficviewer.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;

import com.google.common.base.Preconditions;
import com.obsatro.commons.map.NKWPoint;
import com.obsatro.lbs.sdk.TTGeometricLayer;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Base TomTom Layer for drawing a navigation route
 */
public abstract class NavigationRouteLayer extends TTGeometricLayer {

    /**
     * Margin in degrees added on each side of the visible box, so segments just off screen still
     * connect to visible ones.
     */
    private static final double BBOX_EXTENSION = 0.1;

    private final TTMapView mMapView;

    private final Paint mPaint;

    private final Path mPointsPath;

    private ArrayList<Coordinates> mPath;

    /**
     * Created lazily on the first draw at the map view's measured size, and reused until dispose
     * clears it.
     */
    private Bitmap mRouteBitmap;

    private Canvas mRouteBitmapCanvas;

    /**
     * Point stride indexed by zoom level: zoom 0 uses every 100th point and zoom 17 or 18 uses
     * every point. A zoom outside 0 to 18 would throw an index exception in updatePointsPath.
     */
    private int[] mDetailLevel = {100, 80, 60, 40, 35, 30, 15, 12, 10, 7, 5, 4, 3, 3, 3, 2, 2, 1, 1};

    public static final int CAR_ROUTE_LINE_WIDTH = 10;
    public static final int CAR_ROUTE_BORDER_WIDTH = 2;

    public NavigationRouteLayer(final TTMapView map) {
        super(map);
        Preconditions.checkNotNull(map);
        mMapView = map;
        mPaint = new Paint();
        mPointsPath = new Path();
    }

    public void setRoute(final CalculateRouteResponse route) {

        // Only the first route's first leg is used. If any part is null or empty, mPath keeps its
        // previous value, which may be null, in which case draw does nothing.
        if (route != null && route.getRoutes() != null && route.getRoutes().size() > 0 && route
                .getRoutes()
                .get(0)
                .getLegs()
                .size() > 0 && route.getRoutes().get(0).getLegs().get(0).getNKWPoints().size() > 0) {

            mPath = new ArrayList<>();

            List<NKWPoint> pointList = route.getRoutes().get(0).getLegs().get(0).getNKWPoints();

            for (NKWPoint point : pointList) {
                mPath.add(new Coordinates(
                        point.getLatitude(),
                        point.getLongitude()));
            }
        }
    }

    protected abstract void setOutlinePaint(final Paint paint);

    protected abstract void setInsidePaint(final Paint paint);

    protected Context getContext() {
        return mMapView.getContext();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPath != null) {
            updatePointsPath();

            if (mRouteBitmap == null) {
                mRouteBitmap = Bitmap.createBitmap(
                        mMapView.getMeasuredWidth(),
                        mMapView.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                mRouteBitmapCanvas = new Canvas(mRouteBitmap);
            }

            // Clears the reused bitmap to transparent so the previous frame's route doesn't
            // remain.
            mRouteBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // The wide outline is stroked first and the narrower inside stroke over it, so that
            // the outline shows only as a border.
            setOutlinePaint(mPaint);
            mRouteBitmapCanvas.drawPath(mPointsPath, mPaint);

            setInsidePaint(mPaint);
            mRouteBitmapCanvas.drawPath(mPointsPath, mPaint);

            // mPaint still holds the inside paint here, and its alpha of 255 draws the bitmap
            // fully opaque.
            canvas.drawBitmap(mRouteBitmap, 0, 0, mPaint);
        }
    }

    public enum Visibility {
        FULL,
        PARTIAL,
        GONE
    }

    /**
     * Bounds are inclusive, and the test assumes the box does not cross the antimeridian.
     */
    private static boolean coordinatesAreInBox(Coordinates coordinates, CoordinatesBox box) {
        return coordinates.latitude <= box.latitudeNorth && coordinates.latitude >= box.latitudeSouth &&
                coordinates.longitude <= box.longitudeEast && coordinates.longitude >= box.longitudeWest;
    }

    private void updatePointsPath() {
        mPointsPath.reset();
        boolean first = true;
        CoordinatesBox box = mMapView.getMapCoordinateBox();
        box.longitudeEast += BBOX_EXTENSION;
        box.longitudeWest -= BBOX_EXTENSION;
        box.latitudeSouth -= BBOX_EXTENSION;
        box.latitudeNorth += BBOX_EXTENSION;
        // For example, at zoom 0 a route of 250 points visits indices 0, 100 and 200.
        int pathStep = mDetailLevel[mMapView.getZoom()];
        for (int i = 0; i < mPath.size(); i += pathStep) {
            Coordinates coordinates = mPath.get(i);
            // Points outside the box are skipped, so the path joins the in-box points on either
            // side of a gap with a straight line.
            if (coordinatesAreInBox(coordinates, box)) {
                Point point = toScreenPosition(coordinates);
                if (first) {
                    mPointsPath.moveTo(point.x, point.y);
                    first = false;
                } else {
                    mPointsPath.lineTo(point.x, point.y);
                }
            }
        }
        // The last point is added only when at least one point was placed and the stride skipped
        // it. For 250 points at step 100, 249 % 100 = 49, so point 249 is appended.
        if (!first) {
            if ((mPath.size() - 1) % pathStep != 0) {
                // Add the last point.
                Coordinates coordinates = mPath.get(mPath.size() - 1);

                if (coordinatesAreInBox(coordinates, box)) {
                    Point point = toScreenPosition(coordinates);
                    mPointsPath.lineTo(point.x, point.y);
                }
            }
        }
    }

    public String getTestName() {
        return getClass().getSimpleName();
    }

    /**
     * After this the next draw creates a fresh bitmap. MapLayerManager calls it before removing
     * the layer.
     */
    public void dispose() {
        if (mRouteBitmap != null) {
            mRouteBitmapCanvas = null;
            mRouteBitmap.recycle();
            mRouteBitmap = null;
        }
    }
}
