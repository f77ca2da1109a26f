/*
 * Holds a marker's drawable, position and anchor, and works out its screen rectangle by asking the
 * parent map to project the position and then shifting by anchor fractions of the icon size. A
 * marker draws nothing until setParent has given it a map; dispose clears that link again. The
 * balloon view is added as a child of the parent map while it is shown, and setShowBalloon may
 * first ask the map for one through requestBalloon. ZIndexComparator sorts markers by ascending
 * z-index.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.util.Comparator;

/**
 * An icon at a position on a {@link TTMapView}, with an optional balloon view above it.
 */
public class TTMarker {

    private Drawable mDrawable;
    private Coordinates mLocation;
    /** the point of the icon that is put on the position, as fractions of its size */
    private final SDKUtils.PointDouble mOffset;
    private TTMarkerListener mListener;
    private TTMapView mParent;
    private Object mTag;
    private int mType;
    private int mZIndex;
    private int mDegrees;
    private int mZoomLevel;
    /**
     * Set together with the zoom level by setZoom and read back by getZoomScale; draw does not use
     * it.
     */
    private double mZoomScale = 1;
    private View mBalloon;
    private boolean mShowBalloon;
    /**
     * Anchor of the balloon as fractions of its size: (0.5, 1.0) puts the middle of its bottom
     * edge on the balloon coordinates, as getCenterCoordinates reckons it.
     */
    private SDKUtils.PointDouble mBalloonOffset = new SDKUtils.PointDouble(0.5, 1.0);
    /**
     * Null means the balloon hangs at the marker's own location, see getBalloonCoordinates.
     */
    private Coordinates mBalloonCoordinates;

    public TTMarker(final Drawable drawable, final Coordinates location, final SDKUtils.PointDouble offset) {
        this(drawable, location, offset, null);
    }

    public TTMarker(final Drawable drawable, final Coordinates location, final SDKUtils.PointDouble offset,
            final TTMarkerListener listener) {
        mDrawable = drawable;
        mLocation = location;
        mOffset = offset;
        mListener = listener;
    }

    public void draw(final Canvas canvas) {
        final Rect position = getPositionInScreen();
        // An empty rectangle means there is no parent, location or drawable, so nothing is
        // painted.
        if (!position.isEmpty()) {
            mDrawable.setBounds(position);
            mDrawable.draw(canvas);
        }
    }

    public Rect getPositionInScreen() {
        final Rect position = new Rect();
        getPositionInScreen(position);
        return position;
    }

    /**
     * Puts the screen rectangle of the icon in the given one (empty when the marker is not on a map).
     */
    public void getPositionInScreen(final Rect position) {
        final Coordinates location = getLocation();
        // Any missing piece gives an empty rectangle, which draw skips and which Rect.intersects
        // in isMarkerInBoundsOfTheScreen reports as off screen.
        if (mParent == null || location == null || mDrawable == null) {
            position.setEmpty();
            return;
        }
        final Point point = mParent.toScreenPosition(location);
        final int width = getWidth();
        final int height = getHeight();
        // With a 40x60 icon, offset (0.5, 1.0) and screen point (100, 200), left = 100 - 20 = 80
        // and top = 200 - 60 = 140, so the bottom centre of the icon sits on the position.
        final int left = (int) Math.round(point.x - width * mOffset.x);
        final int top = (int) Math.round(point.y - height * mOffset.y);
        position.set(left, top, left + width, top + height);
    }

    protected boolean isMarkerInBoundsOfTheScreen() {
        if (mParent == null) {
            return false;
        }
        return Rect.intersects(new Rect(0, 0, mParent.getWidth(), mParent.getHeight()), getPositionInScreen());
    }

    public boolean isVisible() {
        return mDrawable != null && getLocation() != null;
    }

    public int getWidth() {
        if (mDrawable == null) {
            return 0;
        }
        final int width = mDrawable.getIntrinsicWidth();
        // A drawable without an intrinsic size reports -1, so the bounds set on it, for example by
        // an earlier draw, are used instead.
        return width > 0 ? width : mDrawable.getBounds().width();
    }

    /**
     * Only called from getPositionInScreen after mDrawable has been checked, so it has no null
     * guard of its own.
     */
    private int getHeight() {
        final int height = mDrawable.getIntrinsicHeight();
        return height > 0 ? height : mDrawable.getBounds().height();
    }

    public void setZoom(final int zoomLevel, final double zoomScale) {
        mZoomLevel = zoomLevel;
        mZoomScale = zoomScale;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public double getZoomScale() {
        return mZoomScale;
    }

    public void setParent(final TTMapView parent) {
        mParent = parent;
    }

    public int getDegrees() {
        return mDegrees;
    }

    public void setDegrees(final int degrees) {
        mDegrees = degrees;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(final Object tag) {
        mTag = tag;
    }

    public int getType() {
        return mType;
    }

    public void setType(final int type) {
        mType = type;
    }

    public void setZIndex(final int zIndex) {
        mZIndex = zIndex;
    }

    public Coordinates getLocation() {
        return mLocation;
    }

    public void setLocation(final Coordinates location) {
        mLocation = location;
    }

    public TTMarkerListener getListener() {
        return mListener;
    }

    public void setListener(final TTMarkerListener listener) {
        mListener = listener;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setMarkerDrawable(final Drawable drawable) {
        mDrawable = drawable;
    }

    public View getBalloon() {
        return mBalloon;
    }

    /**
     * The balloon view; a tap on it goes to the listener's {@link TTMarkerListener#balloonTapEvent}.
     */
    public void setBalloon(final View balloon) {
        // The old balloon is taken off the map before being replaced; setting the same view again
        // leaves it attached.
        if (mBalloon != balloon) {
            detachBalloon();
        }
        mBalloon = balloon;
        if (balloon != null) {
            // The click handler reads mListener at tap time, so a listener set after the balloon
            // still receives the tap.
            balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mListener != null) {
                        mListener.balloonTapEvent(TTMarker.this);
                    }
                }
            });
            // A balloon set while the marker is in the shown state goes onto the map at once.
            if (mShowBalloon) {
                attachBalloon();
            }
        }
    }

    public boolean isBalloonShown() {
        return mShowBalloon;
    }

    /**
     * Shows the balloon, asking the listener (through the map) for one when there is none yet, or hides it.
     */
    public void setShowBalloon(final boolean show) {
        if (show) {
            if (mBalloon == null && mParent != null) {
                mParent.requestBalloon(this);
            }
            // mBalloon is checked again after requestBalloon, so showing only takes effect when a
            // balloon now exists; otherwise the shown flag stays false.
            mShowBalloon = mBalloon != null;
            if (mShowBalloon) {
                attachBalloon();
            }
        } else {
            mShowBalloon = false;
            detachBalloon();
        }
    }

    public void removeBalloon() {
        detachBalloon();
        mBalloon = null;
        mShowBalloon = false;
    }

    public SDKUtils.PointDouble getBalloonOffset() {
        return mBalloonOffset;
    }

    public void setBalloonOffset(final SDKUtils.PointDouble balloonOffset) {
        mBalloonOffset = balloonOffset;
    }

    public Coordinates getBalloonCoordinates() {
        return mBalloonCoordinates != null ? mBalloonCoordinates : getLocation();
    }

    public void setBalloonCoordinates(final Coordinates balloonCoordinates) {
        mBalloonCoordinates = balloonCoordinates;
    }

    /**
     * @return the centre of the icon and its shown balloon together, or the position when no balloon is shown
     */
    public Coordinates getCenterCoordinates() {
        // Without a shown, measured balloon (its height is 0 before layout) the centre is just the
        // marker's location.
        if (!mShowBalloon || mBalloon == null || mParent == null || mBalloon.getHeight() == 0) {
            return getLocation();
        }
        final Point anchor = mParent.toScreenPosition(getBalloonCoordinates());
        final int left = (int) (anchor.x - mBalloon.getWidth() * mBalloonOffset.x);
        final int top = (int) (anchor.y - mBalloon.getHeight() * mBalloonOffset.y);
        final Rect area = getPositionInScreen();
        // Example: icon (80,140,120,200) and a 100x100 balloon anchored at (100,140) give balloon
        // (50,40,150,140); the union (50,40,150,200) has centre (100,120), which is turned back
        // into coordinates.
        area.union(left, top, left + mBalloon.getWidth(), top + mBalloon.getHeight());
        return mParent.convertScreenPointToCoordinates(new Point(area.centerX(), area.centerY()));
    }

    /**
     * The marker leaves its map.
     */
    public void dispose() {
        // The balloon goes first, because detachBalloon needs mParent to take the view off the
        // map.
        removeBalloon();
        mParent = null;
    }

    private void attachBalloon() {
        // Nothing to do without a map to add to, or when the balloon is already a child of this
        // map.
        if (mParent == null || mBalloon.getParent() == mParent) {
            return;
        }
        // A view may have only one parent, so it leaves any other ViewGroup before being added
        // here.
        if (mBalloon.getParent() instanceof ViewGroup) {
            ((ViewGroup) mBalloon.getParent()).removeView(mBalloon);
        }
        mParent._addView(mBalloon);
    }

    private void detachBalloon() {
        // Removes only when the view is a child of this map, so calling it while hidden or with no
        // parent does nothing.
        if (mBalloon != null && mParent != null && mBalloon.getParent() == mParent) {
            mParent._removeView(mBalloon);
        }
    }

    /**
     * Orders markers by z-index: higher ones are drawn later, on top.
     */
    public static class ZIndexComparator implements Comparator<TTMarker> {
        @Override
        public int compare(final TTMarker lhs, final TTMarker rhs) {
            // Comparing instead of subtracting keeps far-apart z-indexes from overflowing int.
            return lhs.mZIndex < rhs.mZIndex ? -1 : (lhs.mZIndex == rhs.mZIndex ? 0 : 1);
        }
    }
}
