package com.obsatro.navcloud;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obsatro.navcloud.common.PropertiesLoader;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.navcloud.NavCloudStandIn;

/** Test host for the NavCloud jobs: the stand-in where client.properties points, and waiting on the main looper. */
public final class StandInHost {
    private StandInHost() {
    }

    /** Starts the stand-in; waits (at most 3 min) while another test run holds its port. */
    public static NavCloudStandIn start() throws Exception {
        // The port comes from server.url in client.properties, the address the clients connect to.
        int port = new URL(PropertiesLoader.getProperty("server.url")).getPort();
        // Retries every 500 ms for up to 180,000 ms (3 min); once that time is past, the last
        // BindException is thrown.
        for (long end = System.currentTimeMillis() + 180000; ; Thread.sleep(500)) {
            try {
                return NavCloudStandIn.start(port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The app with a network, as Android announces it (a sticky connectivity broadcast). */
    public static Application appOnline() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is sticky, so receivers registered after this call still get the
        // connectivity state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return app;
    }

    /** The session-key certificate the app ships (res/raw/tomtom_ona_prod). */
    public static Certificate certificate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getResources().openRawResource(com.obsatro.mydrive.tomtomservices.R.raw.tomtom_ona_prod)) {
            return CertificateFactory.getInstance("X509").generateCertificate(in);
        }
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the looper is idled. A null answer counts as false.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
