package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator;
import com.obsatro.mydrive.authentication.businessLogic.StringSerializer;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.StandInHost;
import com.obsatro.navcloud.client.domain.OAuth;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.navcloud.NavCloudStandIn;

/**
 * The main screen as Android starts it for a user signed in to NavCloud (the stand-in), with the app's own IdxService
 * bound when a screen binds it.
 */
final class MainScreen {
    static NavCloudStandIn sNavCloud;
    /** The NavCloud user (password "pw") signed in on the phone. */
    static String sUser;

    private MainScreen() {
    }

    static void startCloud() throws Exception {
        sNavCloud = StandInHost.start();
    }

    static void stopCloud() throws Exception {
        closeHelper();
        if (sNavCloud != null) {
            sNavCloud.stop();
            sNavCloud = null;
        }
    }

    /** Closes the app's NavCloud helper so that the sign-in makes a new one. */
    private static void closeHelper() throws Exception {
        final Field instance = NavCloudHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            try {
                ((NavCloudHelper) instance.get(null)).navCloudClose();
            } catch (final IllegalArgumentException e) {
                // its connection receiver is gone already
            }
            instance.set(null, null);
        }
    }

    /**
     * Closes NavCloud before the application ends. The NavCloud client's connection receiver is at times no longer
     * registered when it closes (reported to the NavCloud area), so the closing the application does is done here.
     */
    static void finish(final Application app) throws Exception {
        closeHelper();
        final Field helper = app.getClass().getDeclaredField("mNavCloudHelper");
        helper.setAccessible(true);
        helper.set(app, null);
    }

    static ActivityController<MainActivity> start(final Application app, final Intent intent) throws Exception {
        final String user = "user" + System.nanoTime() + "@example.com";
        sUser = user;
        sNavCloud.addUser(user, "pw");
        closeHelper();
        final NavCloudHelper helper = NavCloudHelper.getInstance(StandInHost.appOnline());
        helper.startNavCloudSessionCreation((OAuth) StringSerializer.fromString(NavCloudServerAuthenticator.login(user, "pw")));
        waitFor(helper::isLoggedIn);

        final Intent idx = new Intent(app, IdxService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IdxService.class),
                Robolectric.buildService(IdxService.class, idx).create().get().onBind(idx));
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
