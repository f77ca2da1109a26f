/*
 * Checks that the SDA2 main screen moves between its connecting, no-car and car-connected states
 * as the link served by ApplinkService gains and loses a car. One long test plays the whole
 * sequence: the screen alone times out to the no-car popup, and its buttons retry or open
 * onboarding. Then the service the screen asked for is run, Wi-Fi is reported on, and an
 * ApplinkHeadUnit client connects to the discovered port. shownTexts turns the visible screen into
 * newline-joined text, so each state is checked by what a user could read. The car and service are
 * kept in fields so tearDown can close them when the test fails midway.
 */
package com.obsatro.mydrive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.applink.ApplinkService;
import com.obsatro.mydrive.gui.activities.OnboardingTutorialActivity;
import com.obsatro.mydrive.sda2.activities.SDA2MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.headunit.ApplinkHeadUnit;

/** The SDA2 main screen follows the car link that ApplinkService offers, with its popups and buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class SDA2MainScreenTest {
    /**
     * Set back to null once the test closes the car itself, so tearDown does not close it a second
     * time.
     */
    private ApplinkHeadUnit mCar;
    private ServiceController<ApplinkService> mService;

    @After
    public void tearDown() throws Exception {
        if (mCar != null) {
            mCar.close();
        }
        if (mService != null) {
            mService.destroy();
        }
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The texts a user sees in the view: those of its shown text views and buttons. */
    private static String shownTexts(View view) {
        // INVISIBLE and GONE both return nothing, and because recursion stops here, a hidden group
        // also hides all of its children's texts.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons are TextViews, so their labels count too; each text ends with a newline, so a
        // visible group holding a title and a button yields the title, a newline, the label and a
        // newline.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // Views that are neither text views nor groups add nothing; a group's children are joined
        // in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void noCarThenTheCarConnectsThroughTheLink() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ActivityController<SDA2MainActivity> left = Robolectric.buildActivity(SDA2MainActivity.class).setup();
        Activity main = left.get();
        assertEquals(View.VISIBLE, visibility(main, R.id.connecting_popup));
        assertEquals(View.VISIBLE, visibility(main, R.id.internet_connected_card));
        View screen = main.findViewById(android.R.id.content);
        // the toolbar's info button is labelled
        String about = main.getString(R.string.tt_mobile_menu_about) + "\n";
        assertEquals(about + main.getString(R.string.sda2_main_connecting) + "\n" + main.getString(R.string.button_cancel) + "\n",
                shownTexts(screen));
        // Three seconds of main-looper time pass with no car, and the screen is then expected to
        // show the no-car popup.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(main, R.id.no_device_connected_popup));
        assertEquals(about + main.getString(R.string.sda2_main_no_car_found) + "\n" + main.getString(R.string.button_cancel) + "\n"
                + main.getString(R.string.button_try_again) + "\n", shownTexts(screen));

        main.findViewById(R.id.btn_try_again).performClick();
        assertEquals(View.VISIBLE, visibility(main, R.id.connecting_popup));
        main.findViewById(R.id.btn_show_me_how).performClick();
        assertEquals(OnboardingTutorialActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the service the screen started runs, Wi-Fi comes up, and the car connects to the link it offers
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ApplinkService.class.getName(), started.getComponent().getClassName());
        mService = Robolectric.buildService(ApplinkService.class, started).create().startCommand(0, 1);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        int port = -1;
        // Wall-clock time bounds this loop at five seconds; each pass idles the main looper so the
        // service can react to the broadcast before the port is probed again, and a negative port
        // keeps the loop going.
        for (long end = System.currentTimeMillis() + 5000; port < 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            port = ApplinkHeadUnit.discoverPort(context, 50);
        }
        mCar = ApplinkHeadUnit.connect(port);
        mCar.sendVersion(1, 1);
        // After sending its version, the car waits up to 5000 ms for information from the app.
        mCar.awaitInformation(5000);
        // Each pass advances the looper by 100 ms until the car view shows or five real seconds
        // pass; the asserts below then report a timeout.
        for (long end = System.currentTimeMillis() + 5000;
                visibility(main, R.id.car_connected_view) != View.VISIBLE && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.VISIBLE, visibility(main, R.id.car_connected_view));
        assertEquals(View.GONE, visibility(main, R.id.no_car_connected_view));
        assertEquals(about + main.getString(R.string.sda2_main_internet_connected) + "\n", shownTexts(screen));
        assertTrue(port > 0);

        // the screen is left and shown anew; when the car goes, only the shown one follows
        Activity shown = Robolectric.buildActivity(SDA2MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(shown, R.id.car_connected_view));
        left.pause().stop().destroy();
        mCar.close();
        mCar = null;
        for (long end = System.currentTimeMillis() + 5000;
                visibility(shown, R.id.no_car_connected_view) != View.VISIBLE && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.VISIBLE, visibility(shown, R.id.no_car_connected_view));
        // The destroyed first instance no longer follows the link, so it keeps showing the car as
        // connected.
        assertEquals(View.VISIBLE, visibility(main, R.id.car_connected_view));
    }
}
