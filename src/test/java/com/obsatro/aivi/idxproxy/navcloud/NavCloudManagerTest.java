/*
 * Exercises NavCloudManager between a HeadUnitIdx car and a logged-in NavCloud session. The cloud
 * and maps servers are started once for the class. Before each test, a new user logs in, an
 * IdxTcpLink accepts the car, and the manager is connected with writing allowed; after each test,
 * everything is closed and the NavCloudHelper singleton is reset. The tests send a destination
 * from the app to the car, and from the car to the cloud and back. They also store and
 * reverse-geocode the car's last position, post it when the car leaves with a notification, and
 * read it back from the cloud on a new start.
 */
package com.obsatro.aivi.idxproxy.navcloud;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.idxlibrary.IdxTcpLink;
import com.obsatro.idxlibrary.types.ActiveRoute;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator;
import com.obsatro.mydrive.authentication.businessLogic.StringSerializer;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.StandInHost;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.domain.OAuth;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Date;

import de.greenrobot.event.EventBus;
import standin.headunit.HeadUnitIdx;
import standin.idx.IdxWire;
import standin.maps.MapsStandIn;
import standin.navcloud.NavCloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Active route between car, app and cloud; last known car position and the first-mile notification. The car
 * (head unit stand-in) talks IDX with NavCloudManager; the phone is logged in to the NavCloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NavCloudManagerTest {

    private static NavCloudStandIn cloud;
    private static MapsStandIn maps;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private NavCloudHelper helper;
    private CloudSynchronizationManager sync;
    private IdxTcpLink link;
    private HeadUnitIdx car;
    private NavCloudManager navCloud;

    @BeforeClass
    public static void startServers() throws Exception {
        cloud = StandInHost.start();
        maps = MapsStandIn.start(0);
        // Points the SDK's base URL at the maps server, which supplies the reverse-geocoded
        // address asserted later.
        System.setProperty(SDKContext.BASE_URL_PROPERTY, maps.getBaseUrl());
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty(SDKContext.BASE_URL_PROPERTY);
        maps.stop();
        cloud.stop();
    }

    @Before
    public void logInAndConnectTheCar() throws Exception {
        // The nanoTime suffix gives each test its own user on the shared cloud server.
        String user = "driver" + System.nanoTime() + "@example.com";
        cloud.addUser(user, "pw");
        app = StandInHost.appOnline();
        helper = NavCloudHelper.getInstance(app);
        // login returns a serialised OAuth, which is turned back into an object to start the
        // session.
        helper.startNavCloudSessionCreation((OAuth) StringSerializer.fromString(NavCloudServerAuthenticator.login(user, "pw")));
        StandInHost.await("logged in", () -> helper.isLoggedIn());
        sync = helper.getCloudSynchronizationManager();

        link = new IdxTcpLink(tmp.newFolder("nds") + "/", "meta_data", "updates");
        navCloud = new NavCloudManager();
        // The manager is started on the link's idx before the car is accepted and the connection
        // is reported.
        navCloud.start(app, link.idx);
        car = new HeadUnitIdx(tmp.newFolder("car-meta"), tmp.newFolder("car-updates"), 2);
        link.accept(car);
        // The manager is told the connection is up, and only then allowed to write.
        navCloud.connectionChanged(true);
        navCloud.allowWriting();
    }

    @After
    public void close() throws Exception {
        // The car is closed first. The singleton is cleared last so that the next test's
        // getInstance binds to that test's new application.
        car.close();
        navCloud.stop();
        link.close();
        helper.navCloudClose();
        Field instance = NavCloudHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void destinationSetInTheAppReachesTheCar() throws Exception {
        // Taken before the destination is set, so the route's timestamp string must not compare
        // lower.
        String before = IdxWire.timestamp(new Date());
        sync.syncDestinationFromApp(new com.obsatro.lbs.sdk.util.Coordinates(52.37, 4.89), "Dam 1, Amsterdam", null);
        StandInHost.await("route on the car", () -> car.routeFromPhone() != null && car.routeFromPhone().getDestination() != null);
        ActiveRoute route = car.routeFromPhone();
        assertEquals(52.37, route.getDestination().getLatitude(), 1e-6);
        assertEquals(4.89, route.getDestination().getLongitude(), 1e-6);
        assertTrue("stamped when set: " + route.getTimestamp(), route.getTimestamp().compareTo(before) >= 0);
    }

    @Test
    public void destinationSetInTheCarReachesTheCloudAndIsGivenBack() throws Exception {
        car.sendActiveRoute(new com.obsatro.idxlibrary.types.Coordinates(48.8566, 2.3522, "Paris"), new Date());
        assertNotNull(car.await("udx.set_user_data:response", 10000));
        final NavCloudSession session = helper.getNavCloud().getEventBus().getStickyEvent(NavCloudSession.class);
        StandInHost.await("destination on the server", () -> session.getActiveRoute().getRouteData() != null
                && session.getActiveRoute().getRouteData().getDestination() != null
                && session.getActiveRoute().getRouteData().getDestination().getLatitudeE6() == 48856600);
        assertEquals(48.8566, sync.getDestination().get().latitude, 1e-5);

        // The car asks for the phone's route, and the first user_data entry must carry the
        // destination it sent.
        car.askPhoneRoute();
        JsonObject answer = car.await("udx.get_user_data:response", 10000);
        assertEquals(48.8566, answer.getAsJsonObject("result").getAsJsonArray("user_data").get(0).getAsJsonObject()
                .getAsJsonObject("destination").get("latitude").getAsDouble(), 1e-5);
    }

    @Test
    public void carPositionIsStoredGeocodedAndNotifiedWhenTheCarLeaves() throws Exception {
        // the controller first looks for the car's position in the cloud (none there), then takes the car's arrival,
        // which empties the stored position: both are done before the car tells its position
        shadowOf((Looper) ReflectionHelpers.getField(navCloud.getLastKnownCarPositionController(), "mLooper")).idle();
        StandInHost.await("position from the cloud", () -> navCloud.getLastKnownCarPositionController().getLastKnownCarPosition() != null);
        car.sendLastKnownPosition(52.3731, 4.8931, new Date());
        assertNotNull(car.await("udx.set_user_data:response", 10000));
        StandInHost.await("position stored", () -> app.getSharedPreferences("lkcp", Context.MODE_PRIVATE).getInt("latitude", 0) != 0);
        // The position is stored in the "lkcp" preferences as an int in millionths: 52.3731
        // becomes 52373100.
        assertEquals(52373100, app.getSharedPreferences("lkcp", Context.MODE_PRIVATE).getInt("latitude", 0));

        // The car leaves: it is closed, writing is forbidden and the connection is reported down,
        // which leads to the sticky event being posted.
        car.close();
        navCloud.forbidWriting();
        navCloud.connectionChanged(false);
        StandInHost.await("car position posted", () -> {
            LastKnownCarPositionWrapper lkcp = EventBus.getDefault().getStickyEvent(LastKnownCarPositionWrapper.class);
            return lkcp != null && lkcp.getCoordinates() != null;
        });
        LastKnownCarPositionWrapper lkcp = EventBus.getDefault().getStickyEvent(LastKnownCarPositionWrapper.class);
        assertEquals("My car", lkcp.getName());
        assertEquals(52.3731, lkcp.getCoordinates().latitude, 1e-6);
        assertTrue("reverse geocoded: " + lkcp.getAddress(), lkcp.getAddress().contains("Dam"));
        // the user's other devices find the car's position in the cloud
        final NavCloudSession session = helper.getNavCloud().getEventBus().getStickyEvent(NavCloudSession.class);
        StandInHost.await("car position in the cloud", () -> !session.getDevicesCoordinates().isEmpty());
        // The cloud stores the same position in millionths of a degree.
        assertEquals(52373100, session.getDevicesCoordinates().iterator().next().getCoordinates().getLatitudeE6());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification with id 67 and checks that its text carries the geocoded
        // address.
        StandInHost.await("first-mile notification", () -> shadowOf(nm).getNotification(67) != null);
        Notification n = shadowOf(nm).getNotification(67);
        assertEquals("Walk to your car", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("Dam"));

        // find my car: a new start while online takes the position the app stored in the cloud
        navCloud.stop();
        // Without this, the new manager could find the old sticky event instead of reading the
        // cloud.
        EventBus.getDefault().removeStickyEvent(LastKnownCarPositionWrapper.class); // a new process has none yet
        // A new manager on the same link must obtain the stored position from the cloud.
        navCloud = new NavCloudManager();
        navCloud.start(app, link.idx);
        StandInHost.await("car position from the cloud", () -> {
            LastKnownCarPositionWrapper found = navCloud.getLastKnownCarPositionController().getLastKnownCarPosition();
            return found != null && found.getCoordinates() != null;
        });
        assertEquals(52.3731, navCloud.getLastKnownCarPositionController().getLastKnownCarPosition().getCoordinates().latitude, 1e-6);
    }
}
