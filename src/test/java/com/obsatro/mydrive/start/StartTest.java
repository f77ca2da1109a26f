/*
 * Starts the app the way a launcher or another app would, through SplashScreenActivity, and checks
 * which screen follows and with which extras. The splash helper builds the activity, gives it
 * window focus and idles five seconds of main-looper time; the next started activity is then read
 * from the splash. One test covers showing onboarding on the first start only, and one covers
 * location intents turned into map extras. The last runs StartScreen with the activity property
 * set and captures what it prints.
 */
package com.obsatro.mydrive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.activities.OnboardingTutorialActivity;
import com.obsatro.mydrive.gui.activities.SplashScreenActivity;
import com.obsatro.mydrive.sda2.activities.SDA2MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts through its splash, which shows the onboarding once, then leads to the SDA2 main screen;
 * the start naming the main activity shows the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class StartTest {

    private static Activity splash(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return splash;
    }

    @Test
    public void firstStartShowsTheOnboardingThenTheMainScreenAndLaterStartsGoStraightThere() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyDriveApplication);
        Activity first = splash(new Intent(Intent.ACTION_MAIN));
        Intent onboarding = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(OnboardingTutorialActivity.class.getName(), onboarding.getComponent().getClassName());
        // While the onboarding runs, the splash stays alive to receive its result.
        assertFalse(first.isFinishing());

        // Passing RESULT_OK back is what makes the splash go on to the main screen and finish.
        shadowOf(first).receiveResult(onboarding, Activity.RESULT_OK, null);
        assertEquals(SDA2MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A second splash in the same test skips the onboarding, so its completion is remembered
        // beyond the first activity.
        Activity again = splash(new Intent(Intent.ACTION_MAIN));
        assertEquals(SDA2MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationFromAnotherAppIsHandedOnOnce() {
        // Each test starts from fresh app state, so one plain start is run first to get past the
        // onboarding.
        splash(new Intent(Intent.ACTION_MAIN)); // the onboarding is behind us
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.373,4.893?q=Dam"));
        Intent next = shadowOf(splash(geo)).getNextStartedActivity();
        // The geo URI's latitude, longitude and q query come through as separate extras, with
        // import_location_flow set.
        assertTrue(next.getBooleanExtra("import_location_flow", false));
        assertEquals(52.373, next.getDoubleExtra("center_location_lat", 0), 1e-6);
        assertEquals(4.893, next.getDoubleExtra("center_location_lon", 0), 1e-6);
        assertEquals("Dam", next.getStringExtra("search"));

        Intent nonsense = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:nowhere"));
        // A geo URI without coordinates is still handed on, flagged with wrong_center_location.
        assertTrue(shadowOf(splash(nonsense)).getNextStartedActivity().getBooleanExtra("wrong_center_location", false));

        // directions from a start to a place: the place is looked for, the start is not taken for it
        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?saddr=52.0,4.0&daddr=Dam"));
        next = shadowOf(splash(directions)).getNextStartedActivity();
        assertEquals("Dam", next.getStringExtra("search"));
        // The saddr coordinates must not turn into center extras; only daddr becomes the search
        // text.
        assertFalse(next.hasExtra("center_location_lat"));

        // a second location comes in while the splash is still showing: that one is handed on
        ActivityController<SplashScreenActivity> showing = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // The new intent reaches the running splash before it gains focus, and the location it
        // carries is the one read after idling.
        showing.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:51.5,-0.12"))).windowFocusChanged(true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(51.5, shadowOf(showing.get()).getNextStartedActivity().getDoubleExtra("center_location_lat", 0), 1e-6);
    }

    @Test
    public void theStartNamingTheMainActivityPrintsTheMap() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The property holds the short name beginning with a dot, while the printout is expected
        // to name the full class.
        System.setProperty(StartScreen.ACTIVITY_PROPERTY, ".gui.activities.MainActivity");
        System.setOut(new PrintStream(printed, true));
        // The finally block restores System.out and clears the property even if start throws, so
        // later tests neither print into the buffer nor inherit the setting.
        try {
            new StartScreen().start();
        } finally {
            System.setOut(out);
            System.clearProperty(StartScreen.ACTIVITY_PROPERTY);
        }
        // The printed text is also the assert message, so a failure shows everything StartScreen
        // wrote.
        assertTrue(printed.toString(), printed.toString().contains("Activity: " + MainActivity.class.getName() + System.lineSeparator()));
        assertTrue(printed.toString(), printed.toString().contains("#vg_traffic_viewer_placeholder"));
    }
}
