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
import com.obsatro.mydrive.commons.TTLocale;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.StandInHost;
import com.obsatro.navcloud.client.ClientConfig;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudServer;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import standin.navcloud.NavCloudStandIn;

/**
 * The main screen as Android starts it for a user signed in to NavCloud (the stand-in), with the app's own IdxService
 * bound when a screen binds it.
 */
public final class MainScreen {
    /**
     * Static and shared by every test class in the run; set by cloud() and cleared by stopCloud().
     */
    static NavCloudStandIn sNavCloud;
    /** The NavCloud user (password "pw") signed in on the phone. */
    static String sUser;
    /**
     * At most one activity at a time; finish clears it so the next start builds anew.
     */
    private static ActivityController<MainActivity> sController;

    private MainScreen() {
    }

    /** For a test class: {@code @ClassRule} the NavCloud stand-in, {@code @Rule} the main screen ending with its test. */
    static ExternalResource cloud() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                startCloud();
            }

            @Override
            protected void after() {
                stopCloud();
            }
        };
    }

    static ExternalResource screen() {
        return new ExternalResource() {
            @Override
            protected void after() {
                finish(null);
            }
        };
    }

    static void startCloud() throws Exception {
        sNavCloud = StandInHost.start();
    }

    static void stopCloud() {
        // The null check lets stopCloud run after a failed startCloud, or more than once.
        if (sNavCloud != null) {
            sNavCloud.stop();
            sNavCloud = null;
        }
    }

    /** Ends the main screen with its test, so that the buses it listens to forget it. */
    static void finish(final Application app) {
        if (sController != null) {
            // Lifecycle calls in Android's order; skipping one would leave the activity half alive
            // for the next test.
            sController.pause().stop().destroy();
            sController = null;
        }
    }

    static ActivityController<MainActivity> start(final Application app, final Intent intent) throws Exception {
        // nanoTime makes each start's user new, because the cloud lives for a whole test class.
        final String user = "user" + System.nanoTime() + "@example.com";
        sUser = user;
        sNavCloud.addUser(user, "pw");
        final NavCloudHelper helper = NavCloudHelper.getInstance(StandInHost.appOnline());
        // The session is created and awaited before the activity exists, so the screens start
        // signed in.
        helper.startNavCloudSessionCreation((OAuth) StringSerializer.fromString(NavCloudServerAuthenticator.login(user, "pw")));
        waitFor(helper::isLoggedIn);

        // Bound before setup, since setup runs onCreate through onResume, where screens may bind.
        bindIdxService(app);
        sController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return sController;
    }

    /** The app's IdxService, for the screens that bind it, as Android creates it for them. */
    public static ServiceController<IdxService> bindIdxService(final Application app) {
        final Intent idx = new Intent(app, IdxService.class);
        final ServiceController<IdxService> service = Robolectric.buildService(IdxService.class, idx).create();
        // Without this, Robolectric has no binder to return when a screen binds the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IdxService.class), service.get().onBind(idx));
        return service;
    }

    static void idle() {
        // Runs the main looper's due tasks; this call does not move the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(final BooleanSupplier condition) {
        // Twenty seconds of real time. The condition is checked before the first idle, and there
        // is a 20 ms sleep between rounds so background threads can answer.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Another device of the signed-in user, with a NavCloud session of its own. */
    static NavCloudSession otherDevice(final String id, final String name) throws Exception {
        final NavCloudClient client = NavCloudServer.createNavCloudServer()
                .createClient(ClientConfig.secure("tablet-app", StandInHost.certificate()));
        final String selector = TTLocale.getInstance().getNCLocale();
        // The consent carries the privacy agreement's tag for the phone's locale; the link name is
        // the id plus "-link".
        return client.createSession(new AuthenticationManager().logon(sUser, "pw"), name, id + "-link",
                new Consent(selector, client.getPrivacyAgreement(selector).getTag()), new DeviceInfo(id, name));
    }
}
