package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obsatro.mydrive.trafficviewer.R;

/**
 * Displays an animation of three dots growing and shrinking sequentially, as a waiting
 * animation.
 * <p>The dots flash in the order in which their views are passed.</p>
 */
class ProgressAnimation {

    /**
     * Only the left dot's grow animation is kept, because start() needs it. The others are reached
     * through the listeners.
     */
    private final Animation mScaleUpLeftDot;
    private final View mLeftDot;
    private final View mCenterDot;
    private final View mRightDot;
    /**
     * Starts true, so no listener advances the chain before start().
     */
    private boolean mStopped = true;

    /**
     * Constructs an object ready to be started by invoking {@link #start()}.
     *
     * @param context The context that owns the passed views.
     * @param leftDot The view to flash first in the progress animation.
     * @param centerDot The view to flash after the left one and before the right one.
     * @param rightDot The view to flash last in the progress animation.
     */
    ProgressAnimation(final Context context, final View leftDot, final View centerDot, final View rightDot) {

        mLeftDot = leftDot;
        mCenterDot = centerDot;
        mRightDot = rightDot;

        mScaleUpLeftDot = AnimationUtils.loadAnimation(context, R.anim.waiting_dot_scale_up);
        final Animation scaleUpCenterDot = AnimationUtils.loadAnimation(context, R.anim.waiting_dot_scale_up);
        final Animation scaleUpRightDot = AnimationUtils.loadAnimation(context, R.anim.waiting_dot_scale_up);
        final Animation scaleDownLeftDot = AnimationUtils.loadAnimation(context, R.anim.waiting_dot_scale_down);
        final Animation scaleDownCenterDot = AnimationUtils.loadAnimation(context, R.anim.waiting_dot_scale_down);
        final Animation scaleDownRightDot = AnimationUtils.loadAnimation(context, R.anim.waiting_dot_scale_down);

        // When a dot finishes growing, it shrinks and the next dot grows: left to center, center
        // to right, right back to left. The loop repeats until stop().
        mScaleUpLeftDot.setAnimationListener(new ScalingAnimationListener(mCenterDot, scaleUpCenterDot, mLeftDot, scaleDownLeftDot));
        scaleUpCenterDot.setAnimationListener(new ScalingAnimationListener(mRightDot, scaleUpRightDot, mCenterDot, scaleDownCenterDot));
        scaleUpRightDot.setAnimationListener(new ScalingAnimationListener(mLeftDot, mScaleUpLeftDot, mRightDot, scaleDownRightDot));
    }

    /**
     * Starts the animation.
     */
    public void start() {
        // Clears any running chain first so a restart never runs two chains.
        stop();
        mStopped = false;
        mLeftDot.startAnimation(mScaleUpLeftDot);
    }

    /**
     * Stops the animation.
     */
    public void stop() {
        // Set before clearing, so any end callback from the cleared animations does not start the
        // next dot.
        mStopped = true;
        mLeftDot.clearAnimation();
        mCenterDot.clearAnimation();
        mRightDot.clearAnimation();
    }

    private class ScalingAnimationListener implements Animation.AnimationListener {

        private final View mToGrow;
        private final View mToShrink;
        private final Animation mGrowing;
        private final Animation mShrinking;

        ScalingAnimationListener(final View toGrow, final Animation withGrowingAnimation,
                         final View toShrink, final Animation withShrinkingAnimation) {

            mToGrow = toGrow;
            mToShrink = toShrink;
            mGrowing = withGrowingAnimation;
            mShrinking = withShrinkingAnimation;
        }

        @Override
        public void onAnimationStart(final Animation animation) {

        }

        @Override
        public void onAnimationEnd(final Animation animation) {

            // Ends the chain once stopped.
            if (mStopped) {
                return;
            }
            mToShrink.startAnimation(mShrinking);
            mToGrow.startAnimation(mGrowing);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }
    }
}
