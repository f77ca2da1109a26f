/*
 * Shows a splash layout and fades it in each time the window gains focus; when the fade ends, the
 * base class's startNextActivity picks the next screen. onCreate also stores a shared preference
 * flag that lets the map center resume from the splash screen.
 */
package com.obsatro.mydrive.gui.activities;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.R;

/**
 * SplashScreen class which displays splash image, fades it in and then starts the next activity.
 */
public class SplashScreenActivity extends SplashScreenActivityBase {
    private Animation mAnimation;
    private FrameLayout mSplashScreen;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sda2_splash_screen);
        mSplashScreen = (FrameLayout) findViewById(R.id.splash);
        // Loaded once; its end callback is the only place this class moves on to the next screen.
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startNextActivity();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // enable pseudo resume of map center from splash screen
        new MyDriveServices(this).getSharedPreferences().edit()
                .putBoolean("PREFERENCE_RESUME_MAP_FROM_SPLASH", true).commit();

    }

    /**
     * Focus can be gained more than once, and each gain replays the fade, which calls
     * startNextActivity again when it ends.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            startFadeInAnimation();
        }
    }

    private void startFadeInAnimation() {
        // Reset so an animation that already finished plays again from its start.
        mAnimation.reset();
        mSplashScreen.startAnimation(mAnimation);
    }
}
