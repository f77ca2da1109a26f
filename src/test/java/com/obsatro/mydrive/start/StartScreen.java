/*
 * Runs the whole app inside one Robolectric test. It starts the local servers the app talks to and
 * prepares the device state. It then launches the launcher activity, or the one named by the
 * system property, and follows the activities each screen starts. Next it runs the services those
 * screens started, lets ApplinkHeadUnit connect, and prints the visible view tree. The stages run
 * in this order because each one reads what the previous one left behind: started activities and
 * services are read back from Robolectric's shadows only after the main looper has been idled.
 */
package com.obsatro.mydrive.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.gui.MainScreen;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.headunit.ApplinkHeadUnit;
import standin.maps.MapsStandIn;
import standin.navcloud.NavCloudStandIn;
import standin.navkitworker.NavKitWorkerStandIn;
import standin.ttservices.TTServicesStandIn;

/**
 * The start itself, run by {@link Start}: the stand-ins on 127.0.0.1 (cloud, sign-in, search and routing, maps, the
 * car), then Android's way in through the manifest, with Robolectric as the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class StartScreen {
    /**
     * System property naming the activity to start. A value beginning with a dot is taken relative
     * to the package name, so ".gui.activities.MainActivity" becomes the package name followed by
     * that suffix.
     */
    static final String ACTIVITY_PROPERTY = "mydrive.start.activity";
    private static final String ACCOUNT_TYPE = "com.obsatro.mydrive";

    @Test
    public void start() throws Exception {
        NavCloudStandIn navCloud = NavCloudStandIn.start(8721);
        // The account listener hands every account created in TTServicesStandIn to
        // navCloud::addUser, so an account made through the app also exists as a NavCloudStandIn
        // user.
        TTServicesStandIn.start(TTServicesStandIn.PORT).setAccountListener(navCloud::addUser);
        NavKitWorkerStandIn.start(NavKitWorkerStandIn.PROXY_PORT);
        MapsStandIn.start(MapsStandIn.DEFAULT_PORT);

        // the device as the system gives it: the app's account authenticator known, Wi-Fi and the network up, the
        // app's IdxService for the screens that bind it
        Application context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        shadowOf(AccountManager.get(context)).addAuthenticator(ACCOUNT_TYPE);
        context.getSystemService(WifiManager.class).setWifiEnabled(true);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Keyed by service class name, so a service started more than once keeps one controller.
        // IdxService is entered first, so a later start of it goes to the bound instance instead
        // of creating a second one.
        java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends Service>> running =
                new java.util.HashMap<>();
        running.put(IdxService.class.getName(), MainScreen.bindIdxService(context));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = System.getProperty(ACTIVITY_PROPERTY);
        if (name == null) {
            // With no name given, the first activity the package manager resolves for
            // MAIN/LAUNCHER in this package is used. An empty result would throw
            // IndexOutOfBoundsException here.
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            name = launchers.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            name = context.getPackageName() + name;
        }
        intent.setClassName(context, name);
        // as Android would: each activity that the shown one starts comes to the front, a few steps at most
        Activity shown = null;
        // At most four activities are built. The loop also stops when the shown activity started
        // nothing, or started an intent with no explicit component. `shown` ends as the last
        // activity built, which is the one printed.
        for (int step = 0; step < 4 && intent != null && intent.getComponent() != null; step++) {
            name = intent.getComponent().getClassName();
            shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup()
                    .windowFocusChanged(true).get();
            // Idling runs posted and delayed messages due within five seconds, so a splash that
            // starts its successor after a delay has done so before the next started activity is
            // read.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            System.out.println("Activity: " + name + (shown.isFinishing() ? " (finished)" : ""));
            intent = shadowOf(shown).getNextStartedActivity();
        }
        // the services the screens started run, and the car connects to the link they offer
        for (Intent service = shadowOf(context).getNextStartedService(); service != null;
                service = shadowOf(context).getNextStartedService()) {
            // Every started service intent is drained from the application shadow. A service seen
            // for the first time is created once, then each start, repeats included, goes through
            // startCommand with the map size as start id. After IdxService and one new service,
            // for example, that id is 2.
            String serviceName = service.getComponent().getClassName();
            if (!running.containsKey(serviceName)) {
                System.out.println("Service: " + serviceName);
                running.put(serviceName, Robolectric.buildService(
                        Class.forName(serviceName).asSubclass(Service.class), service).create());
            }
            running.get(serviceName).withIntent(service).startCommand(0, running.size());
        }
        // Sent again once the services exist, so anything that registered for this broadcast after
        // the first one also sees Wi-Fi enabled.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        int port = -1;
        // Polls for up to five seconds, idling the main looper between tries, until discoverPort
        // returns a non-negative value. A port still at -1 (or 0) after the loop skips the car
        // step.
        for (long end = System.currentTimeMillis() + 5000; port < 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            port = ApplinkHeadUnit.discoverPort(context, 50);
        }
        if (port > 0) {
            ApplinkHeadUnit car = ApplinkHeadUnit.connect(port);
            // The car sends its version first and waits up to 5000 ms for the phone's information
            // before it is reported as connected.
            car.sendVersion(1, 1);
            car.awaitInformation(5000);
            System.out.println("Car: connected to the phone's link on port " + port);
            // Keeps the main looper turning for two more seconds in 100 ms slices, so work
            // triggered by the connection reaches the views before they are printed.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }
        System.out.println("Screen:");
        print(shown.getWindow().getDecorView(), "  ");
    }

    /** Each shown view that has an id or a text, indented by its depth: "#id text" or "[button]". */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = "";
        // android.R.id.content is left out because it is the standard frame every activity's
        // content sits in. An id without a resource entry name throws NotFoundException and leaves
        // the view unnamed.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            try {
                line = "#" + view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                line = "";
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            // Text follows the id after a space, and button text is put in brackets: a Button with
            // entry name ok and text OK prints "#ok [OK]".
            line += (line.isEmpty() ? "" : " ") + (view instanceof Button ? "[" + text + "]" : text);
        }
        if (!line.isEmpty()) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are indented one more step only under a view that printed a line, so
                // unnamed wrapper layouts add no depth.
                print(group.getChildAt(i), line.isEmpty() ? indent : indent + "  ");
            }
        }
    }
}
