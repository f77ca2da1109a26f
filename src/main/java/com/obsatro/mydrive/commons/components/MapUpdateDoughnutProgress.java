/*
 * Custom view that draws a faint grey track circle and a blue arc over it whose sweep follows the
 * stored percentage, starting at the top and going clockwise. setProgress clamps and stores the
 * value and asks for a redraw; onDraw sizes the ring again on each pass from the smaller padded
 * side.
 */
package com.obsatro.mydrive.commons.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the download progress of a map update (0-100).
 */
public class MapUpdateDoughnutProgress extends View {

    private static final int MAX_PROGRESS = 100;
    private static final float RING_WIDTH_FRACTION = 0.15f;
    private static final int TRACK_COLOR = Color.argb(0x40, 0x80, 0x80, 0x80);
    private static final int PROGRESS_COLOR = Color.rgb(0x3E, 0x9B, 0xD8);

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    public MapUpdateDoughnutProgress(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK_COLOR);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(PROGRESS_COLOR);
    }

    public void setProgress(final int progress) {
        // Clamps to 0..100, e.g. 130 becomes 100 and -5 becomes 0; an unchanged value skips the
        // description and redraw.
        final int clamped = Math.max(0, Math.min(MAX_PROGRESS, progress));
        if (clamped != mProgress) {
            mProgress = clamped;
            // Gives accessibility services the percentage as text, e.g. 42%.
            setContentDescription(mProgress + "%");
            invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Nothing is drawn when the padding leaves no room.
        if (size <= 0) {
            return;
        }
        // Ring thickness is 15% of the side, e.g. a 200 px square gives a 30 px stroke.
        final float stroke = size * RING_WIDTH_FRACTION;
        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        // A stroke is centred on its path, so the oval is inset by half the stroke to keep the
        // ring inside the padding; with size 200 and stroke 30 the oval is 170 px wide.
        final float left = getPaddingLeft() + stroke / 2;
        final float top = getPaddingTop() + stroke / 2;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(mBounds, mTrackPaint);
        // -90 degrees is the top; the sweep is 3.6 degrees per percent, e.g. 25 gives 90 degrees,
        // ending at three o'clock.
        canvas.drawArc(mBounds, -90f, 360f * mProgress / MAX_PROGRESS, false, mProgressPaint);
    }
}
