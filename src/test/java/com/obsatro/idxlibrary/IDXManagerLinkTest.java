/*
 * Runs IDXManager against a HeadUnitIdx over a real loopback TCP connection made by IdxTcpLink. It
 * checks three exchanges: protocol versions in both directions, copying of the head unit's map
 * meta data folder to the phone, and user data (routes and car position) in both directions.
 * Listeners registered in connect push what they see onto one queue, and each test reads that
 * queue in arrival order through next(). HeadUnitIdx.await waits for named JSON replies on the
 * car's side.
 */
package com.obsatro.idxlibrary;

import com.google.gson.JsonObject;
import com.obsatro.aivi.idxproxy.idxservice.ProtocolVersions;
import com.obsatro.idxlibrary.types.ActiveRoute;
import com.obsatro.idxlibrary.types.Coordinates;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.idxlibrary.types.UserData;
import com.obsatro.idxlibrary.types.UserDataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.headunit.HeadUnitIdx;
import standin.headunit.HeadUnitMaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The IDX library (IDXManager and its interfaces) against the head unit stand-in over TCP (IdxTcpLink): version
 * check, map meta data, user data.
 */
@RunWith(RobolectricTestRunner.class)
public class IDXManagerLinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every phone-side callback adds an entry here: a string, the requested type array, or the
     * received UserData, so tests can assert both the order and the payload.
     */
    private final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
    private IDXManager idx;
    private HeadUnitIdx car;
    private File carMeta;
    private File phoneRoot;
    private IdxTcpLink link;

    @Before
    public void connect() throws Exception {
        carMeta = tmp.newFolder("car-meta");
        phoneRoot = tmp.newFolder("phone-nds");
        // The car serves map meta data from carMeta, which the map test writes to directly.
        car = new HeadUnitIdx(carMeta, tmp.newFolder("car-updates"), ProtocolVersions.getIdxProtocolVersion());
        // The phone keeps its NDS data under phoneRoot, so a fetched folder lands in
        // phoneRoot/meta_data, the path the map test reads.
        link = new IdxTcpLink(phoneRoot + "/", "meta_data", "updates");
        idx = link.idx;
        idx.register(new IDXMetaMethods() {
            // When the car asks for the phone's version, the phone answers with its own protocol
            // version through the meta interface.
            @Override
            public int onMethodGetVersion(int requestId) {
                idx.getIDXMetaInterface().onResponseGetVersion(requestId, ProtocolVersions.getIdxProtocolVersion());
                return requestId;
            }

            @Override
            public int onResponseGetVersion(int requestId, int idxVersion) {
                calls.add("version " + idxVersion);
                return requestId;
            }
        });
        idx.register(new IDXMapUpdateListener() {
            @Override
            public void onMapMetaDataFolderFetched() {
                calls.add("fetched");
            }

            @Override
            public void onNotifyMapMetaDataChanged() {
                calls.add("changed");
            }
        });
        idx.register(new IDXUserDataMethods() {
            // Records the requested types, then answers at once with a single ActiveRoute to
            // Paris, which the route test later finds in the car's JSON reply.
            @Override
            public int onMethodGetUserData(int requestId, int[] types) {
                calls.add(types);
                idx.getIDXUserDataInterface().onResponseGetUserData(requestId, new UserData[] {
                        new ActiveRoute(new Coordinates(48.85, 2.35, "Paris"), "2026-12-10T20:00:00.000Z")});
                return requestId;
            }

            @Override
            public int onResponseGetUserData(int requestId, UserData[] userData) {
                return requestId;
            }

            // Both the car's route and its last known position arrive here. Only the first element
            // is queued, and the request is acknowledged so the car gets its set_user_data
            // response.
            @Override
            public int onMethodSetUserData(int requestId, UserData[] userData) {
                calls.add(userData[0]);
                idx.getIDXUserDataInterface().onResponseSetUserData(requestId);
                return requestId;
            }

            @Override
            public int onResponseSetUserData(int requestId) {
                calls.add("set acknowledged");
                return requestId;
            }
        });
        // All listeners are registered before accept starts the byte pump, so none of the car's
        // messages can arrive ahead of them.
        link.accept(car);
    }

    @After
    public void close() throws Exception {
        car.close();
        link.close();
    }

    private Object next() throws InterruptedException {
        // Five seconds without a callback fails the test with a message instead of blocking
        // forever.
        Object o = calls.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", o);
        return o;
    }

    @Test
    public void versionsAreExchangedBothWays() throws Exception {
        idx.getIDXMetaInterface().getVersion();
        assertEquals("version " + ProtocolVersions.getIdxProtocolVersion(), next());
        // Besides the callback, IDXMeta keeps the remote version where it can be read statically,
        // and the car separately receives the phone's answer to its own version request.
        assertEquals(ProtocolVersions.getIdxProtocolVersion(), IDXMeta.getRemoteIDXVersion());
        assertNotNull(car.await("meta.get_version:response", 5000));
        assertEquals(ProtocolVersions.getIdxProtocolVersion(), car.phoneVersion());
    }

    @Test
    public void headUnitMapMetaDataArrivesAndFollowsChanges() throws Exception {
        HeadUnitMaps maps = new HeadUnitMaps("Europe", 7, 10, "2026.03", "2026-03-01", 8_000_000_000L)
                .region(31, "Netherlands", 300_000_000L, 50.75, 3.36, 53.55, 7.23);
        maps.writeTo(carMeta);
        // A 200,000-byte file, far larger than the 1000-byte read buffer in IdxTcpLink, checks
        // that a big file crosses the link intact.
        Files.write(new File(carMeta, "nds_meta_data/big.bin").toPath(), new byte[200_000]);

        idx.getIDXMapUpdateInterface().fetchMapMetaDataFolder();
        assertEquals("fetched", next());
        File root = new File(phoneRoot, "meta_data/nds_meta_data/ROOT.NDS");
        assertArrayEquals(Files.readAllBytes(new File(carMeta, "nds_meta_data/ROOT.NDS").toPath()),
                Files.readAllBytes(root.toPath()));
        assertEquals(200_000, new File(phoneRoot, "meta_data/nds_meta_data/big.bin").length());

        // The second write adds a region to ROOT.NDS and the delete removes big.bin. The next
        // fetch must therefore carry the change and also drop the phone's copy of the removed
        // file.
        maps.region(32, "Belgium", 200_000_000L, 49.5, 2.54, 51.5, 6.4).writeTo(carMeta);
        assertTrue(new File(carMeta, "nds_meta_data/big.bin").delete());
        car.metaDataChanged();
        assertEquals("changed", next());
        idx.getIDXMapUpdateInterface().fetchMapMetaDataFolder();
        assertEquals("fetched", next());
        assertTrue(new String(Files.readAllBytes(root.toPath()), "UTF-8").contains("Belgium"));
        assertFalse(new File(phoneRoot, "meta_data/nds_meta_data/big.bin").exists());
    }

    @Test
    public void routesAndCarPositionGoBothWays() throws Exception {
        car.sendActiveRoute(new Coordinates(52.37, 4.89, "Dam, Amsterdam"), new Date(0));
        ActiveRoute route = (ActiveRoute) next();
        assertEquals("Dam, Amsterdam", route.getDestination().getAddress());
        // new Date(0) arrives as a zero-millisecond UTC timestamp in ISO-8601 form with
        // milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", route.getTimestamp());
        assertNotNull(car.await("udx.set_user_data:response", 5000));

        car.sendLastKnownPosition(52.1, 5.1, new Date(0));
        LastKnownCarPosition position = (LastKnownCarPosition) next();
        assertEquals(5.1, position.getCoordinates().getLongitude(), 0);

        car.askPhoneRoute();
        // The car's query names only the active route, sent as the ordinal of
        // UserDataType.ACTIVE_ROUTE.
        assertArrayEquals(new int[] {UserDataType.ACTIVE_ROUTE.ordinal()}, (int[]) next());
        JsonObject answer = car.await("udx.get_user_data:response", 5000);
        assertEquals("Paris", answer.getAsJsonObject("result").getAsJsonArray("user_data").get(0)
                .getAsJsonObject().getAsJsonObject("destination").get("address").getAsString());

        // A route with a null destination still goes through, and the car's copy keeps its
        // timestamp.
        idx.getIDXUserDataInterface().setUserData(new UserData[] {new ActiveRoute(null, "2026-12-10T21:00:00.000Z")});
        assertEquals("set acknowledged", next());
        assertEquals("2026-12-10T21:00:00.000Z", car.routeFromPhone().getTimestamp());
    }
}
