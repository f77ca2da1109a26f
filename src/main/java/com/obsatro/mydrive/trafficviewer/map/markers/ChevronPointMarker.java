/*
 * Draws the user's own position as a chevron marker with a white translucent ring that shows
 * location accuracy. setAccuracy flags the fix as accurate or not and switches the drawable's
 * state_accurate. When the marker is accurate and on screen, the accuracy value is animated and
 * the ring radius is recomputed as it changes. setZoom also recomputes the radius. draw turns that
 * radius into a ring around the icon. Whether the balloon shows its extra address line depends on
 * the accuracy flag, whether the balloon is shown, and whether the balloon point is within 20 m of
 * the chevron.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.map.balloon.Balloon;
import com.obsatro.mydrive.trafficviewer.map.balloon.ChevronBalloon;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentContract;

public class ChevronPointMarker extends GenericPointMarker {

    private static final int ACCURACY_CIRCLE_ALPHA = 153;
    private static final String ACCURACY_CIRCLE_COLOR = "#FFFFFF";
    private static final float METERS_PER_PIXELS_DEVIATION = 3f;
    private static final float MINIMUM_HALO_WIDTH_DP = 2f;
    private static final float MINIMUM_RADIUS_CHANGE_TO_REDRAW_MAP = 1f;
    private static final float ACCURATE_DISTANCE_IN_METERS = 20;
    private static final long ANIMATION_DURATION = 1000;

    /**
     * One paint is shared by every halo draw; its colour, alpha and stroke style are set once in
     * the constructor, and only the stroke width changes per draw.
     */
    private final Paint mPaint = new Paint();

    private TTMapView mTTMapView;

    private float mAccuracy;
    private boolean mAccurate;
    private ValueAnimator mAccuracyValueAnimator;
    private float mOldAccuracyCircleRadius;
    private float mAccuracyCircleRadius;
    private float mHaloRadius;
    private float mHaloWidth;
    /**
     * The minimum halo width is 2 dp in pixels, so a density of 2 gives 4 px.
     */
    private final float mMinimumHaloWidth;
    private boolean mIsBalloonDisplayed;

    public ChevronPointMarker(Coordinates coord, MapViewModel viewModel, MapFragmentContract.UserActions mapFragmentContractUserActions, MarkerCallback callback, float accuracy) {
        this(coord, viewModel, mapFragmentContractUserActions, new ChevronBalloon(viewModel.getContext()), callback, accuracy);
    }

    /**
     * The balloon must be a ChevronBalloon, because the address-line helpers cast mBalloon to that
     * type.
     */
    ChevronPointMarker(Coordinates coord, MapViewModel viewModel, MapFragmentContract.UserActions mapFragmentContractUserActions, Balloon balloon, MarkerCallback callback, float accuracy){
        super(coord, viewModel, mapFragmentContractUserActions, MarkerType.CHEVRON, balloon, callback);
        mPaint.setColor(Color.parseColor(ACCURACY_CIRCLE_COLOR));
        mPaint.setAlpha(ACCURACY_CIRCLE_ALPHA);
        mPaint.setStyle(Paint.Style.STROKE);

        DisplayMetrics dm = mViewModel.getContext().getResources().getDisplayMetrics();
        mMinimumHaloWidth = MINIMUM_HALO_WIDTH_DP * dm.density;
        setAccuracy(accuracy);
    }

    public ChevronPointMarker(ChevronPointMarker other) {
        // A new balloon is made so the copy does not share its balloon view with the original.
        this(other.getLocation(), other.mViewModel, other.mMapFragmentContractUserActions, new ChevronBalloon(other.mViewModel.getContext()), other.mCallback, other.mAccuracy);
    }

    @Override
    public void markerTapEvent(TTMarker ttMarker) {
        // The cached address is cleared and the context menu is rebuilt before the base tap
        // handling runs, so the tap starts from a fresh address.
        mAddress = null;
        updateContextMenu();
        super.markerTapEvent(ttMarker);
    }


    @Override
    public void setShowBalloon(boolean showBallon) {
        super.setShowBalloon(showBallon);
        // This is remembered so that a location update only changes the address line while the
        // balloon is shown.
        mIsBalloonDisplayed = showBallon;
    }

    public void markAsInaccurate() {
        setAccuracy(CombinedLocationProvider.INACCURATE);
    }


    public void setLocation(Coordinates coord, float accuracy) {
        super.setLocation(coord);
        // mCoordinate is the point that isBalloonCloseToChevron measures from, so it must follow
        // every move.
        mCoordinate = coord;
        setAccuracy(accuracy);
        updateAddressIfNecessary();
    }

    public float getHaloRadius() {
        return mHaloRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        // The halo is painted before super.draw so the marker icon appears on top of it;
        // inaccurate fixes get no halo.
        if (mAccurate) {
            calculateAccuracyHaloRadiusAndWidth(mAccuracyCircleRadius);
            drawAccuracyHalo(canvas, mHaloRadius, mHaloWidth);
        }
        super.draw(canvas);
    }

    private void setAccuracy(float newAccuracy) {
        if (mAccuracy != newAccuracy) {
            // A value at or below CombinedLocationProvider.ACCURATE counts as accurate; a negated
            // attribute in the state array means "not accurate".
            mAccurate = newAccuracy <= CombinedLocationProvider.ACCURATE;
            final int[] drawableState = mAccurate ? new int[]{R.attr.state_accurate} : new int[]{-R.attr.state_accurate};
            getDrawable().setState(drawableState);
            if(mAccurate && isMarkerInBoundsOfTheScreen())
                animateAccuracy(mAccuracy, newAccuracy);
            else {
                // Any running animation is cancelled so a late frame cannot overwrite the accuracy
                // that is set directly here.
                if (mAccuracyValueAnimator != null) {
                    mAccuracyValueAnimator.cancel();
                }
                mAccuracy = newAccuracy;
            }
        }
    }

    @Override
    public void setZoom(int zoomLevel, double zoomScale) {
        // Work is done only when the zoom level or the scale really changes, and the radius is
        // only recomputed for an accurate marker that is visible.
        if (getZoomLevel() != zoomLevel || getZoomScale() != zoomScale) {
            super.setZoom(zoomLevel, zoomScale);
            if (mAccurate && isMarkerInBoundsOfTheScreen()) {
                mAccuracyCircleRadius = calculateAccuracyCircleRadius(mAccuracy, zoomLevel, zoomScale);
            }
        }
    }


    /**
     * Calculates accuracy circle radius in pixels for given zoom and scale
     */
    private static float calculateAccuracyCircleRadius(float accuracy, int zoomLevel, double zoomScale) {
        float accuracyCircleRadius = 0;
        // Zoom levels are 1-based indexes into METERS_PER_PIXELS; level 0 or a level past the
        // table gives radius 0.
        if (zoomLevel > 0 && zoomLevel <= TTMapView.METERS_PER_PIXELS.length) {

            // For example, a table entry of 6 m/px at scale 1 gives 6 / 1 / 3 = 2 m/px, so an
            // accuracy of 10 m becomes a 5 px radius.
            final double scaledMetersPerPixel = TTMapView.METERS_PER_PIXELS[zoomLevel - 1] / zoomScale / METERS_PER_PIXELS_DEVIATION;

            if (scaledMetersPerPixel != 0) {
                accuracyCircleRadius = (float) (accuracy / scaledMetersPerPixel);
            }
        }
        return accuracyCircleRadius;
    }

    // The halo is a ring drawn around the marker; it never gets thinner than the minimum width
    protected void calculateAccuracyHaloRadiusAndWidth(float accuracyCircleRadius) {
        final float markerRadius = getWidth() / 2;
        if (accuracyCircleRadius <= mMinimumHaloWidth + markerRadius) {
            mHaloWidth = mMinimumHaloWidth;
            mHaloRadius = mMinimumHaloWidth / 2f + markerRadius;
        } else {
            mHaloWidth = accuracyCircleRadius - markerRadius;
            mHaloRadius = (accuracyCircleRadius - markerRadius) / 2f + markerRadius;
        }
    }

    private void drawAccuracyHalo(Canvas canvas, float accuracyCircleRadius, float accuracyHaloWidth) {
        // Get the original icon position
        final Rect positionRect = super.getPositionInScreen();
        mPaint.setStrokeWidth(accuracyHaloWidth);
        // Rect fields are ints, so the centre is truncated to whole pixels.
        canvas.drawCircle((positionRect.left + positionRect.right) / 2, (positionRect.top + positionRect.bottom) / 2, accuracyCircleRadius, mPaint);
    }

    private void invalidateMapIfNeeded() {
        // The saved radius is the one from the previous call, so the map is redrawn only when one
        // step moves the radius by at least 1 px.
        mOldAccuracyCircleRadius = mAccuracyCircleRadius;
        mAccuracyCircleRadius = calculateAccuracyCircleRadius(mAccuracy, getZoomLevel(), getZoomScale());
        if(mTTMapView != null && Math.abs(mAccuracyCircleRadius - mOldAccuracyCircleRadius) >= MINIMUM_RADIUS_CHANGE_TO_REDRAW_MAP) {
            mTTMapView.invalidate();
            mOldAccuracyCircleRadius = mAccuracyCircleRadius;
        }
    }

    private void animateAccuracy(float oldValue, float newValue) {

        // ValueAnimator exists only above API 10; older devices jump straight to the new accuracy.
        if (Build.VERSION.SDK_INT > 10) {
            if (mAccuracyValueAnimator != null) {
                // Only one animator may write mAccuracy at a time, so the one before is stopped
                // first.
                mAccuracyValueAnimator.cancel();
            }

            mAccuracyValueAnimator = ValueAnimator.ofFloat(oldValue, newValue);
            mAccuracyValueAnimator.setDuration(ANIMATION_DURATION);
            mAccuracyValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (Build.VERSION.SDK_INT > 10) {
                        // Each frame updates the accuracy, recomputes the radius for the current
                        // zoom, and may redraw the map.
                        mAccuracy = (Float) animation.getAnimatedValue();
                        invalidateMapIfNeeded();
                    }
                }
            });
            mAccuracyValueAnimator.start();
        } else {
            mAccuracy = newValue;
            invalidateMapIfNeeded();
        }
    }

    @Override
    public void setParent(TTMapView parent) {
        super.setParent(parent);
        // The parent view is kept for the screen-bounds test and for invalidating the map while
        // the accuracy animates.
        mTTMapView = parent;
    }

    @Override
    protected boolean isMarkerInBoundsOfTheScreen() {
        // With no parent map view, the marker counts as off screen, which skips the animation and
        // the radius update.
        boolean markerInBounds = false;
        if (mTTMapView != null) {
            Rect mapViewRect = new Rect(0, 0, mTTMapView.getWidth(), mTTMapView.getHeight());
            Rect positionInScreen = getPositionInScreen();

            // The marker rectangle is grown by the halo width on every side, so a marker whose
            // ring still reaches the screen counts as visible.
            positionInScreen.left = positionInScreen.left - (int) mHaloWidth;
            positionInScreen.right = positionInScreen.right + (int) mHaloWidth;
            positionInScreen.top = positionInScreen.top - (int) mHaloWidth;
            positionInScreen.bottom = positionInScreen.bottom + (int) mHaloWidth;

            markerInBounds = mapViewRect.contains(positionInScreen) || mapViewRect.intersect(positionInScreen);
        }
        return markerInBounds;
    }

   private void updateAddressIfNecessary() {

        // The address line is only re-evaluated once the final address is showing and the balloon
        // is open.
        if (isFinalAddressDisplayed() && mIsBalloonDisplayed) {
            showOrHideAdditionalAddressLine();
        }
    }

    private boolean isBalloonCloseToChevron(){
        final float[] results = new float[1];
        // Location.distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(getBalloonCoordinates().latitude, getBalloonCoordinates().longitude, mCoordinate.latitude, mCoordinate.longitude, results);
        return results[0] < ACCURATE_DISTANCE_IN_METERS;
    }

    @Override
    protected void showOrHideAdditionalAddressLine() {
        // The extra address line is shown only when the fix is accurate and the balloon point is
        // less than 20 m from the chevron; otherwise it is hidden.
        if(mAccurate && isBalloonCloseToChevron())
            showAdditionalTextIfNecessary();
        else
            hideAdditionalTextIfNecessary();
    }

    private void showAdditionalTextIfNecessary() {
        // The visibility is checked first so the balloon is only changed when its state really
        // differs.
        if (!((ChevronBalloon) mBalloon).isAdditionalTextVisible()) {
            ((ChevronBalloon) mBalloon).showAdditionalAddressText();
        }
    }

    private void hideAdditionalTextIfNecessary() {
        if (((ChevronBalloon) mBalloon).isAdditionalTextVisible()) {
            ((ChevronBalloon) mBalloon).hideAdditionalAddressText();
        }
    }

    /**
     * These package-private getters expose the computed halo and accuracy state.
     */
    float getHaloWidth() {
        return mHaloWidth;
    }

    float getAccuracyCircleRadius() {
        return mAccuracyCircleRadius;
    }

    boolean isAccurate() {
        return mAccurate;
    }

}
