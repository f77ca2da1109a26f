/*
 * Draws a dotted straight line between two map coordinates as a row of filled dots, each ringed by
 * a thin oval. On each draw both ends are projected to screen pixels and a dot count is derived
 * from their pixel distance. Evenly spaced points are then produced along the segment, and each
 * point is painted with paints rebuilt from the current colors. Nothing is drawn when the two
 * coordinates are equal.
 */
package com.obsatro.mydrive.trafficviewer.map.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.obsatro.commons.map.NKWPoint;
import com.obsatro.lbs.sdk.TTGeometricLayer;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.util.Coordinates;

public class DotConnectLayer extends TTGeometricLayer {
    /**
     * Stroke width, in pixels, of a dot; with a round cap it gives a disc about 10 px across. It
     * is also the side of the ring's bounding square.
     */
    private static final float DOT_SIZE = 10;

    /**
     * Pixel spacing used to turn a segment length into a dot count in divideInToPeaces.
     */
    private static final float THRESHOLD = 30;
    /**
     * Stroke width of the ring drawn around each dot.
     */
    private static final Float OVAL_SIZE = 2f;

    private final Coordinates coordinateStart;
    private final Coordinates coordinateEnd;

    private final Paint paintDot;
    private final Paint paintOval;

    /**
     * Starts at THRESHOLD; changed only through setThreshold and read back by getThreshold.
     */
    private float threshold;
    /**
     * Both colors stay 0 (fully transparent) until setColor is called, so the dots are invisible
     * before then.
     */
    private int colorDot;
    private int colorOval;

    public DotConnectLayer(final TTMapView map, @NonNull final Coordinates coordinateStart,
            @NonNull final Coordinates coordinateEnd) {
        super(map);

        threshold = THRESHOLD;
        this.coordinateStart = coordinateStart;
        this.coordinateEnd = coordinateEnd;
        paintDot = new Paint();
        paintOval = new Paint();
    }

    /**
     * The three NKWPoint overloads copy latitude and longitude into Coordinates and delegate to
     * the main constructor.
     */
    public DotConnectLayer(final TTMapView map, @NonNull final Coordinates coordinateStart,
            @NonNull final NKWPoint pointEnd) {
        this(map, coordinateStart, new Coordinates(pointEnd.getLatitude(), pointEnd.getLongitude()));
    }

    public DotConnectLayer(final TTMapView map, @NonNull final NKWPoint pointStart,
            @NonNull final Coordinates coordinateEnd) {
        this(map, new Coordinates(pointStart.getLatitude(), pointStart.getLongitude()), coordinateEnd);
    }

    public DotConnectLayer(final TTMapView map, @NonNull final NKWPoint pointStart, @NonNull final NKWPoint pointEnd) {
        this(map, new Coordinates(pointStart.getLatitude(), pointStart.getLongitude()),
                new Coordinates(pointEnd.getLatitude(), pointEnd.getLongitude()));
    }


    public void setThreshold(final float threshold) {
        this.threshold = threshold;
    }

    public float getThreshold() {
        return threshold;
    }

    @NonNull
    protected PointF toScreenPositionF(@NonNull final Coordinates coords) {
        final Point point = toScreenPosition(coords);
        return new PointF(point.x, point.y);
    }

    @Override
    public void draw(Canvas canvas) {
        // Equal coordinates would give a zero-length segment, so nothing is drawn.
        if (!coordinateStart.equals(coordinateEnd)) {
            final PointF pointStart = toScreenPositionF(coordinateStart);
            final PointF pointEnd = toScreenPositionF(coordinateEnd);

            // Positions are recomputed from the current map projection on every draw, so the dots
            // follow panning and zooming.
            int divideInTo = divideInToPeaces(pointStart, pointEnd);
            final PointF[] toDrawPoints = getPointsOnLine(pointStart, pointEnd, divideInTo);

            for (PointF p : toDrawPoints) {drawDot(canvas, p);}
        }
    }

    public void setColor(@ColorInt int colorDot, @ColorInt int colorBackground) {

        this.colorDot = colorDot;
        this.colorOval = colorBackground;
    }

    /**
     * Both paints are reset and rebuilt on every dot, so a color change takes effect on the next
     * draw.
     */
    private void drawDot(@NonNull final Canvas canvas, @NonNull final PointF point) {
        setPaintOval();
        setPaintDot();
        // The point is filled with the dot paint first, and then the ring is stroked on top of it.
        canvas.drawPoint((float) point.x, (float) point.y, paintDot);
        canvas.drawOval(createWithDot(point), paintOval);
    }

    private void setPaintOval() {
        paintOval.reset();
        paintOval.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintOval.setStrokeJoin(Paint.Join.ROUND);
        paintOval.setStrokeCap(Paint.Cap.ROUND);
        paintOval.setStyle(Paint.Style.STROKE);
        paintOval.setStrokeWidth(OVAL_SIZE);
        paintOval.setColor(colorOval);
    }

    private void setPaintDot() {
        paintDot.reset();
        paintDot.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintDot.setStrokeJoin(Paint.Join.ROUND);
        paintDot.setStrokeCap(Paint.Cap.ROUND);
        paintDot.setStyle(Paint.Style.FILL);
        paintDot.setStrokeWidth(DOT_SIZE);
        paintDot.setColor(colorDot);
    }

    @NonNull
    private RectF createWithDot(@NonNull final PointF point) {
        // Builds a DOT_SIZE square centred on the point; for (50, 50) it is (45, 45, 55, 55).
        return new RectF((float) (point.x - (DOT_SIZE / 2)), (float) (point.y - (DOT_SIZE / 2)), (float) (point.x + (DOT_SIZE / 2)),
                (float) (point.y + (DOT_SIZE / 2)));
    }

    /**
     * Rounds distance / THRESHOLD, drops one, and never returns fewer than 3. For example, 300 px
     * gives round(10) = 10 and so 9 dots, while 100 px gives round(3.33) = 3, which is not above
     * 3, so the minimum of 3 is used.
     */
    public int divideInToPeaces(@NonNull PointF p1, @NonNull PointF p2) {
        int divide = (int) Math.round(distance(p1, p2) / THRESHOLD);
        return (divide > 3) ? divide - 1 : 3;
    }

    public double distance(@NonNull PointF p1, @NonNull PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;

        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Steps along x from the left point, or along y from the top point when the segment is
     * vertical (equal x), since interpolate would divide by zero there. For example, with p1
     * (0,0), p2 (90,30) and a count of 4, the step is 30 - 0.001 = 29.999. That gives x = 0,
     * 29.999, 59.998 and 89.997, with y truncated to 0, 9, 19 and 29.
     */
    public PointF[] getPointsOnLine(@NonNull PointF p1, @NonNull PointF p2, int divideInToCount) {

        float valuesDivider;
        float currentValue;

        if (p1.x == p2.x) {
            final PointF pMin = minVal(p1, p2);
            final PointF pMax = maxVal(p1, p2);
            valuesDivider = getValuesDivider(pMax.y, pMin.y, divideInToCount);
            currentValue = pMin.y;
        } else {
            final PointF pMin = minArg(p1, p2);
            final PointF pMax = maxArg(p1, p2);
            valuesDivider = getValuesDivider(pMax.x, pMin.x, divideInToCount);
            currentValue = pMin.x;
        }

        PointF[] points = new PointF[divideInToCount];
        for (int i = 0; i < divideInToCount; i++) {
            if (p1.x == p2.x) {
                points[i] = new PointF(p1.x, currentValue);
            } else {
                // The cast to int truncates y to a whole pixel.
                int interpolated = (int) interpolate(p1, p2, currentValue);
                points[i] = new PointF(currentValue, interpolated);
            }

            currentValue = currentValue + valuesDivider;
        }

        return points;
    }

    /**
     * Linearly interpolates the y value at x1 on the line through p1 and p2.
     */
    public float interpolate(@NonNull PointF p1, @NonNull PointF p2, float x1) {
        // Requires p1.x != p2.x.
        return ((p2.y - p1.y) * (x1 - p1.x)) / (p2.x - p1.x) + p1.y;
    }

    /**
     * Step between consecutive values when dividing the range (x2, x1).
     */
    private float getValuesDivider(float x1, float x2, int divideInToCount) {

        // A count of n points spans n - 1 gaps; a count of 1 would divide by zero.
        float result = (x1 - x2) / (divideInToCount - 1);

        // For spans of at least 1 px, shrinking the step slightly keeps float rounding from
        // carrying the last point past the far end.
        if (x1 - x2 >= 1.f)   // have to exclude end point
            result = result - 0.001f;

        return result;
    }

    private PointF minArg(@NonNull PointF p1, @NonNull PointF p2) {
        return (p1.x < p2.x) ? p1 : p2;
    }

    private PointF maxArg(@NonNull PointF p1, @NonNull PointF p2) {
        return (p1.x > p2.x) ? p1 : p2;
    }

    private PointF minVal(@NonNull PointF p1, @NonNull PointF p2) {
        return (p1.y < p2.y) ? p1 : p2;
    }

    private PointF maxVal(@NonNull PointF p1, @NonNull PointF p2) {
        return (p1.y > p2.y) ? p1 : p2;
    }

}
