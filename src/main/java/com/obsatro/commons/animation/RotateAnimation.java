package com.obsatro.commons.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import java.util.concurrent.TimeUnit;

/**
 * Generates a rotate animation.
 */
public final class RotateAnimation {

    /** number of repeats */
    public static int sRepeatCount = Animation.INFINITE;

    /**
     * Generates a rotate animation with some nice defaults.
     *
     * @return the animation
     */
    public static Animation generate() {
        // Turns a full 360 degrees around the view's centre, which sits at half its own width and
        // height.
        final Animation rotateAnimation =
                new android.view.animation.RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        // The static value is read at generation time, so setRepeatCount only affects animations
        // generated after it and applies to every caller.
        rotateAnimation.setRepeatCount(sRepeatCount);
        rotateAnimation.setDuration(TimeUnit.SECONDS.toMillis(1));
        // Linear speed, so consecutive one-second turns join without slowing down.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    /**
     * Set a new value for repeat count, by default it is set to {@link android.view.animation.Animation#INFINITE}
     *
     * @param repeatCount number of repeats
     */
    public static void setRepeatCount(final int repeatCount) {
        sRepeatCount = repeatCount;
    }
}
