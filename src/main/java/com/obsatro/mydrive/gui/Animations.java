package com.obsatro.mydrive.gui;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import com.obsatro.mydrive.R;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Custom transition animations list for each fragment transition
 */
@ParametersAreNonnullByDefault
final class Animations {

    /**
     * Method for animating the activity transitions
     * @param activity Activity to be animated
     */
    public static void nextScreenAnimation(@Nullable final Activity activity) {
        // Null is accepted and ignored, so callers need no check of their own.
        if (activity != null) {
            // This only affects a transition if called right after startActivity or finish.
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Method for animating the activity transitions
     * @param activity Activity to be animated
     */
    public static void previousScreenAnimation(@Nullable final Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    /**
     * Method used to apply a custom transition animation for in/out fragments
     * @param transaction The fragment transaction
     */
    public static void applyTransitionAnimations(@Nullable final FragmentTransaction transaction) {
        if (transaction != null) {
            // The arguments are enter, exit, pop-enter and pop-exit. Forward steps slide in from
            // the right, and popping the back stack runs the reverse direction.
            transaction.setCustomAnimations(R.anim.in_from_right,
                    R.anim.out_to_left,
                    R.anim.in_from_left,
                    R.anim.out_to_right);
        }
    }

}
