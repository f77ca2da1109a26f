/*
 * Decides which screen follows the launch splash and forwards launch data to it. startNextActivity
 * shows the onboarding tutorial only on the first run, which is tracked by a flag in shared
 * preferences, and otherwise opens the main screen; onActivityResult opens the main screen after
 * onboarding returns. Main-screen launches go through the private startActivity(Class), which
 * copies geo data and notification extras from the launch intent, finishes the splash and
 * suppresses transition animations. mGeoIntentConsumed ensures geo data is forwarded once per
 * intent; it survives recreation and onNewIntent resets it. Optional static idling listeners let
 * tests wait on splash visibility and on geo handling.
 */
package com.obsatro.mydrive.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.obsatro.commons.IdlingResourceListener;
import com.obsatro.mydrive.GeoParser;
import com.obsatro.mydrive.GeoParserFactory;
import com.obsatro.mydrive.Preferences;
import com.obsatro.mydrive.commons.Defrobnication;
import com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController;
import com.obsatro.mydrive.sda2.activities.SDA2MainActivity;
import com.obsatro.mydrive.trafficviewer.gui.DefaultCenterLocation;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Base class which performs the startup logic required when MyDrive is freshly launched.
 */

@Log(tag = "SplashScreenActivity")
public class SplashScreenActivityBase extends Activity {
    /**
     * Read with a default of true, so a fresh install with no stored value counts as a first run.
     */
    private static final String IS_FIRST_RUN_PREFERENCES_KEY = "isFirstRun";
    private static final String SHARED_PREFERENCES_NAME = "com.obsatro.sda2.preferences";
    private static final int ONBOARDING_ACTIVITY_REQUEST_CODE = 20;

    /**
     * Starts as an empty CompositeDisposable so onPause can dispose it even before any
     * authentication request; requestAuthentication replaces it.
     */
    private Disposable mSubscription = new CompositeDisposable();
    /**
     * Becomes true once the current intent's geo data has been copied, so starting a next screen
     * again for the same intent does not forward it twice.
     */
    private boolean mGeoIntentConsumed;

    /**
     * Absent unless a test registers a listener; static, so it outlives any single splash
     * instance.
     */
    private static Optional<IdlingResourceListener> sGeoIntentIdlingResourceListener = Optional.absent();
    private static Optional<IdlingResourceListener> sSplashScreenIdlingResourceListener = Optional.absent();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the flag after recreation, such as rotation, keeps already forwarded geo data
        // from being sent again.
        if (savedInstanceState != null) {
            mGeoIntentConsumed = savedInstanceState.getBoolean("geo_intent_consumed");
        }
        DefaultCenterLocation.INSTANCE.initCenterLocation(getApplicationContext(), Defrobnication.getGeocodeKey());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.d("onNewIntent");
        // getGeoIntentData and addNotificationIntentExtras read getIntent(), so without setIntent
        // they would keep seeing the old launch intent; clearing the flag lets the new geo data be
        // forwarded.
        setIntent(intent);
        mGeoIntentConsumed = false;
    }

    @Override
    protected void onResume() {
        // Paired with the decrement in onPause, the counter is raised while the splash is in the
        // foreground.
        if (sSplashScreenIdlingResourceListener.isPresent()) {
            sSplashScreenIdlingResourceListener.get().increment();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposing here releases a pending authentication request when the splash leaves the
        // foreground.
        if (mSubscription != null) {
            mSubscription.dispose();
        }
        if (sSplashScreenIdlingResourceListener.isPresent()) {
            sSplashScreenIdlingResourceListener.get().decrement();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyDriveAuthenticatorController.invalidateRequestAuthenticationCaches();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("geo_intent_consumed", mGeoIntentConsumed);
    }

    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // resultCode and data are ignored, so the main screen opens whether the tutorial was
        // completed or cancelled.
        if (requestCode == ONBOARDING_ACTIVITY_REQUEST_CODE) {
            startActivity(SDA2MainActivity.class);
        }
    }

    /**
     * Shows the onboarding tutorial on first launch, otherwise starts the main screen.
     */
    protected void startNextActivity() {
        Logger.d("startNextActivity()");

        // isFirstLaunch clears the stored flag as it reads it, so the tutorial is offered once
        // even if the user leaves it early.
        if (isFirstLaunch()) {
            final Intent intent = new Intent(this.getApplicationContext(), OnboardingTutorialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Request code 20 routes the tutorial's result back to onActivityResult.
            startActivityForResult(intent, ONBOARDING_ACTIVITY_REQUEST_CODE);
        } else {
            startActivity(SDA2MainActivity.class);
        }
    }

    private void requestAuthentication() {
        Logger.d("requestNavCloudAuthentication()");
        // On success MainActivity opens; on failure the splash behaves as if back was pressed.
        final Callable<Void> callableSuccesFunction = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                startActivity(MainActivity.class);
                return null;
            }
        };

        final Callable<Void> callableFailureFunction = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                onBackPressed();
                return null;
            }
        };

        // The returned disposable replaces the previous one so onPause disposes this request.
        mSubscription = MyDriveAuthenticatorController.requestNavCloudAuthentication(this, callableSuccesFunction,
                callableFailureFunction);
    }

    private void startActivity(final Class<?> nextScreenClass) {
        final Intent intent = new Intent(this, nextScreenClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Extras must be added before the launch; the NO_ANIMATION flag suppresses the entering
        // animation and overridePendingTransition(0, 0) after finish suppresses the exit.
        addGeoIntentExtras(intent);
        addNotificationIntentExtras(intent);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    private boolean isPrivacyAgreementApproved() {
        return Preferences.getBooleanPreference(getApplicationContext(),
                            "pref_privacy_agreement_state", false);
    }

    public static void registersGeoIntentIdleResourceListener(final IdlingResourceListener idlingResourceListener) {
        // fromNullable turns null into absent, so passing null unregisters the listener.
        sGeoIntentIdlingResourceListener = Optional.fromNullable(idlingResourceListener);
    }

    public static void registersSplashScreenIdleResourceListener(final IdlingResourceListener idlingResourceListener) {
        sSplashScreenIdlingResourceListener = Optional.fromNullable(idlingResourceListener);
    }

    /**
     * @return true if this is first launch of the application after installation.
     */
    public boolean isFirstLaunch() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);

        boolean isFirstRun;
        // On a fresh install the first call sees true and commits false; commit writes
        // synchronously, so every later call returns false.
        if (sharedPreferences.getBoolean(IS_FIRST_RUN_PREFERENCES_KEY, true)) {
            isFirstRun = true;
            sharedPreferences.edit().putBoolean(IS_FIRST_RUN_PREFERENCES_KEY, false).commit();
        } else {
            isFirstRun = false;
        }

        return isFirstRun;
    }

    private String getGeoIntentData() {
        final Intent geoIntent = getIntent();
        if (geoIntent != null) {
            if (geoIntent.getScheme() != null) {
                final String scheme = geoIntent.getScheme();

                // Schemes outside GeoParser.SUPPORTED_SCHEMAS yield null, so no geo extras are
                // added.
                if (GeoParser.SUPPORTED_SCHEMAS.contains(scheme)) {
                    final java.lang.String data = geoIntent.getDataString();
                    // Percent escapes are decoded before parsing, for example "%20" becomes a
                    // space.
                    return Uri.decode(data);
                }
            }
        }
        return null;
    }

    private void addGeoIntentExtras(final Intent intent) {
        final String geoString = getGeoIntentData();

        // The flag is set before parsing, so data that fails to parse also counts as consumed.
        if (geoString != null && !mGeoIntentConsumed) {
            // Geo data is only passed on once per intent
            mGeoIntentConsumed = true;
            Logger.i("Intent contains geo data "+geoString);
            // Flag to indicate that this intent was generated by import_location_flow
            intent.putExtra("import_location_flow", true);
            final GeoParser result = GeoParserFactory.create(geoString);
            // A label is forwarded only together with coordinates or a query; with neither, only
            // wrong_center_location is set.
            if (result.containsCoordinates() || result.containsQuery()) {
                //If coordinates are present, put them into intent.
                if (result.containsCoordinates()) {
                    intent.putExtra("center_location_lat", result.getCoordinates().getLat());
                    intent.putExtra("center_location_lon", result.getCoordinates().getLon());
                }

                //If query is present, put them into intent.
                if (result.containsQuery()) {
                    intent.putExtra("search", result.getQuery());
                }

                if (result.containsLabel()) {
                    intent.putExtra("center_location_label", result.getLabel());
                }
            } else {
                intent.putExtra("wrong_center_location", true);
            }

            // Signals tests that geo handling finished; it runs only when geo data was actually
            // forwarded.
            if (sGeoIntentIdlingResourceListener.isPresent()) {
                sGeoIntentIdlingResourceListener.get().decrement();
            }
        }
    }

    /**
     * When started from a notification, passes all extras of the current intent on to the next activity.
     */
    private void addNotificationIntentExtras(final Intent intent) {
        if (getIntent().hasExtra("StartFromNotification")) {
            // hasExtra returned true, so getExtras is non-null here; every extra, including the
            // marker itself, is copied.
            intent.putExtras(getIntent().getExtras());
        }
    }
}
