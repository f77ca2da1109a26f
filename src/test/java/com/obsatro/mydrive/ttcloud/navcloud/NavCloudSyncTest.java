/*
 * Sets up two devices for one fresh user against a shared NavCloudStandIn. The phone uses
 * NavCloudHelper with its CloudSynchronizationManager; the tablet uses a NavCloudClient session
 * with its own consent and device info. Each test changes something on one side and waits with
 * StandInHost.await until the other side sees it. Locations cross as integer micro-degrees, so
 * 52.3731 becomes 52373100. After each test the static helper instance is closed and cleared so
 * the next setup builds a new one.
 */
package com.obsatro.mydrive.ttcloud.navcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.DeviceCoordinateModel;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.TTLocale;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.StandInHost;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.ClientConfig;
import com.obsatro.navcloud.client.DeviceCoordinates;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudServer;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.android.CurrentDeviceCoordinates;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.Location;
import com.obsatro.navcloud.client.domain.Route;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import java.net.URL;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.navcloud.NavCloudStandIn;

/**
 * The change feed driving the syncers; favourites, active route, device coordinates, server time and
 * ping. The phone runs the app's own wiring (NavCloudHelper, CloudSynchronizationManager); a second device of the same
 * user talks to NavCloud through the client API.
 */
@RunWith(RobolectricTestRunner.class)
public class NavCloudSyncTest {
    private static NavCloudStandIn standIn;

    private NavCloudHelper helper;
    private CloudSynchronizationManager sync;
    private NavCloudSession tablet;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInHost.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void logInOnPhoneAndTablet() throws Exception {
        // A user name built from System.nanoTime gives every test its own account, so favourites,
        // routes and positions from one test are not seen in another.
        String user = "user" + System.nanoTime() + "@example.com";
        standIn.addUser(user, "pw");
        helper = NavCloudHelper.getInstance(StandInHost.appOnline());
        helper.startNavCloudSessionCreation(NavCloudLoginTest.logIn(user, "pw"));
        StandInHost.await("phone logged in", () -> helper.isLoggedIn());
        sync = helper.getCloudSynchronizationManager();
        // The listener's callbacks are empty because the tests read the manager's state directly
        // through getFavorites.
        sync.registerListener(helper.getNavCloud().getEventBus(), new CloudSynchronizationManager.SynchronizationListener() {
            @Override
            public void errorOccurred(Exception error, ErrorSource errorSource) {
            }

            @Override
            public void routeUpdated(Optional<com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse> route) {
            }

            @Override
            public void destinationUpdated(Optional<Coordinates> location, Optional<Date> date, String address) {
            }

            @Override
            public void favoritesUpdated(Set<FavoriteWrapper> favorites) {
            }
        });

        NavCloudClient client = NavCloudServer.createNavCloudServer().createClient(ClientConfig.secure("tablet-app", StandInHost.certificate()));
        String selector = TTLocale.getInstance().getNCLocale();
        // The tablet consents to the agreement currently published for the locale selector the app
        // uses, read just before its session is created.
        tablet = client.createSession(new AuthenticationManager().logon(user, "pw"), "Tablet", "tablet-link",
                new Consent(selector, client.getPrivacyAgreement(selector).getTag()), new DeviceInfo("tablet-1", "Tablet"));
    }

    @After
    public void closeNavCloud() {
        NavCloudHelper.sInstance.navCloudClose();
        NavCloudHelper.sInstance = null;
    }

    private Favorite tabletFavorite(String name) {
        // Reads the tablet's favourites from the server on each call. It returns null when none
        // has that name, which the await conditions treat as not yet arrived.
        for (Favorite favorite : tablet.getFavorites().getFavorites()) {
            if (favorite.getName().equals(name)) {
                return favorite;
            }
        }
        return null;
    }

    private int phoneDestinationLatitude() {
        Location destination = helper.getNavCloud().getEventBus().getStickyEvent(ActiveRoute.class).getRouteData().getDestination();
        // Destination as the phone's client sees it in the sticky ActiveRoute event. 0 stands for
        // no destination and never equals the latitudes awaited.
        return destination == null ? 0 : destination.getLatitudeE6();
    }

    private boolean phoneHasFavorite(String name) {
        // Looks only at the manager's local favourites map, so a true result means the change has
        // reached the phone.
        for (FavoriteWrapper favorite : sync.getFavorites().values()) {
            if (favorite.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void favouritesSyncBothWaysAndChangesArriveOverTheChangeFeed() throws Exception {
        sync.addFavorite(CloudSynchronizationManager.FavoriteType.REGULAR, new Coordinates(52.3731, 4.8926), null, "Office");
        StandInHost.await("favourite on the server", () -> tabletFavorite("Office") != null);
        // The 52.3731 degrees sent from the phone is stored as 52373100 micro-degrees, and it is
        // read back from the tablet's copy.
        assertEquals(52373100, tabletFavorite("Office").getLocation().getLatitudeE6());

        // The tablet renames a copy of the favourite and updates it on the server. The phone must
        // then show the new name with the old one gone, not kept beside it.
        tablet.updateFavorite(tabletFavorite("Office").copy().setName("Head office").build().getValue());
        StandInHost.await("renamed favourite on the phone", () -> phoneHasFavorite("Head office"));
        assertFalse(phoneHasFavorite("Office"));
    }

    @Test
    public void activeRouteSyncsBothWays() throws Exception {
        // Latitude 48858400 reaches the phone's ActiveRoute through the feed. In the other
        // direction the phone sends 51.5007, which the tablet reads back as 51500700.
        tablet.setActiveRoute(ActiveRoute.ROOT.withRouteData(new Route(new Location(48858400, 2294500, null))));
        StandInHost.await("destination from the feed", () -> phoneDestinationLatitude() == 48858400);

        sync.syncDestinationFromHeadUnit(new Coordinates(51.5007, -0.1246), null, new Date());
        StandInHost.await("destination on the server", () -> tablet.getActiveRoute().getRouteData().getDestination().getLatitudeE6() == 51500700);
    }

    @Test
    public void deviceCoordinatesAreSharedWithTheUsersDevices() throws Exception {
        DeviceCoordinateModel model = new DeviceCoordinateModel(StandInHost.appOnline());
        model.sendDeviceCoordinates(new CurrentDeviceCoordinates(new com.obsatro.navcloud.client.domain.Coordinates(52373100, 4892600)));
        StandInHost.await("position on the server", () -> !tablet.getDevicesCoordinates().isEmpty());
        Set<DeviceCoordinates> devices = tablet.getDevicesCoordinates();
        assertEquals(1, devices.size());
        DeviceCoordinates device = devices.iterator().next();
        // The position is filed under the phone session's device id, not under the tablet's.
        assertEquals(NavCloudLoginTest.session(helper).getDeviceId(), device.getDevice().getId());
        assertEquals(4892600, device.getCoordinates().getLongitudeE6());

        // Clearing removes the entry on the server, which the tablet then sees as an empty set.
        model.clearDeviceCoordinates();
        StandInHost.await("position deleted", () -> tablet.getDevicesCoordinates().isEmpty());
    }

    @Test
    public void serverTimeAndPing() throws Exception {
        // The offset shifts only the server's reported clock. The expected value adds the same two
        // hours to local time and allows 5000 ms either way, and the offset is set back to 0
        // before the unreachable-server check.
        standIn.setClockOffset(TimeUnit.HOURS.toMillis(2));
        NavCloudClient client = NavCloudServer.createNavCloudServer().createClient(ClientConfig.plain("ping-app"));
        long expected = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        assertEquals(expected, client.retrieveServerTimestamp(), 5000);
        assertTrue(client.pingServer(5, TimeUnit.SECONDS));
        standIn.setClockOffset(0);

        // Nothing answers on local port 1 here, so the ping gives up within its five-second limit
        // and returns false instead of throwing.
        NavCloudClient nowhere = NavCloudServer.createNavCloudServer(new URL("http://127.0.0.1:1"), new URL("http://127.0.0.1:1"))
                .createClient(ClientConfig.plain("ping-app"));
        assertFalse(nowhere.pingServer(5, TimeUnit.SECONDS));
    }
}
