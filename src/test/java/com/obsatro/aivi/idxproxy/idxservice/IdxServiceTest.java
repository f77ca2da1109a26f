/*
 * Robolectric tests that start IdxService and talk to it through a simulated head unit over a
 * local TCP connection. connectCar creates the service, waits for its published port, writes a map
 * meta data folder for the car and connects. The After method then tears both down. The tests
 * check three things: a car with a matching protocol version has its ROOT.NDS copied byte for
 * byte, the broadcast receiver starts the service only once the logged-in preference is set, and a
 * newer car is refused and a restarted server still accepts a later car.
 */
package com.obsatro.aivi.idxproxy.idxservice;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.commons.idx.IdxPortAccessor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;

import standin.headunit.HeadUnitIdx;
import standin.headunit.HeadUnitMaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IdxService and its auto-start receiver's TCP server, byte pump and protocol version check; the head unit's map meta data. */
@RunWith(RobolectricTestRunner.class)
public class IdxServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<IdxService> service;
    private HeadUnitIdx car;

    /**
     * The port is only read once the service publishes it, so the car connects to a listening
     * server. The meta folder is written before the car is built on it. Both fields are kept so
     * stop() can close them.
     */
    private HeadUnitIdx connectCar(int idxVersion) throws Exception {
        service = Robolectric.buildService(IdxService.class).create();
        int port = waitForPort();
        File meta = tmp.newFolder("car-meta");
        new HeadUnitMaps("Europe", 7, 10, "2026.03", "2026-03-01", 8_000_000_000L)
                .region(31, "Netherlands", 300_000_000L, 50.75, 3.36, 53.55, 7.23).writeTo(meta);
        car = new HeadUnitIdx(meta, tmp.newFolder("car-updates"), idxVersion);
        car.connect("127.0.0.1", port);
        return car;
    }

    /**
     * Polls every 20 ms for up to 10 s, treating zero or below as not yet published. On timeout
     * that value is returned unchanged, so the caller's connect fails.
     */
    private int waitForPort() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (IdxPortAccessor.getIdxPort(app) <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return IdxPortAccessor.getIdxPort(app);
    }

    /**
     * Closes the car before destroying the service. Either is skipped when the test never created
     * it, as in the receiver test.
     */
    @After
    public void stop() throws Exception {
        if (car != null) {
            car.close();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void carWithTheSameVersionGetsItsMapMetaDataFetched() throws Exception {
        connectCar(ProtocolVersions.getIdxProtocolVersion());
        // The awaited messages must arrive in this order: version request, version answer, meta
        // data request, then a file block fetch.
        assertNotNull("phone asks the car's version", car.await("meta.get_version", 10000));
        assertNotNull("phone answers its version", car.await("meta.get_version:response", 10000));
        assertNotNull("phone fetches the meta data", car.await("nds.get_map_meta_data", 10000));
        assertNotNull(car.await("nds.fetch_file_block", 10000));
        // Idling the main looper runs the posted work, so the version match flag is stored before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IDXProtocolVersionChecker.getIdxProtocolMatch(app));

        // The test looks for the copy under the external files directory when there is one, else
        // under internal files. It polls for up to 10 s because the transfer finishes off the test
        // thread.
        File phoneRoot = new File(app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir(),
                "nds/meta_data/nds_meta_data/ROOT.NDS");
        long end = System.currentTimeMillis() + 10000;
        while (!phoneRoot.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "car-meta/nds_meta_data/ROOT.NDS").toPath()),
                Files.readAllBytes(phoneRoot.toPath()));
    }

    @Test
    public void receiverStartsTheServiceOnlyForALoggedInUser() {
        Intent connected = new Intent("com.obsatro.mydrive.applink.action.CONNECTED_STATE_CHANGED");
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // commit() writes synchronously, so the second broadcast sees the logged-in flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_navcloud_logged_in", true).commit();
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IdxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void carWithANewerVersionIsRefusedAndTheServerRestarts() throws Exception {
        // A version one above the phone's must make the service close the connection and record a
        // mismatch.
        connectCar(ProtocolVersions.getIdxProtocolVersion() + 1);
        assertNotNull(car.await("closed", 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(IDXProtocolVersionChecker.getIdxProtocolMatch(app));

        // the restarted server takes the next car (which tries again while the server restarts)
        File meta = tmp.newFolder("next-meta");
        File updates = tmp.newFolder("next-updates");
        // Retries every 100 ms for up to 45 s. A refused connect while the server restarts is
        // swallowed, and a try counts only if the car is asked its version within 3 s. Each failed
        // try closes its car before checking the deadline.
        for (long end = System.currentTimeMillis() + 45000; ; Thread.sleep(100)) {
            HeadUnitIdx next = new HeadUnitIdx(meta, updates, ProtocolVersions.getIdxProtocolVersion());
            try {
                next.connect("127.0.0.1", waitForPort());
                if (next.await("meta.get_version", 3000) != null) {
                    next.close();
                    return;
                }
            } catch (ConnectException e) {
                // restarting
            }
            next.close();
            assertTrue("the server did not come back", System.currentTimeMillis() < end);
        }
    }
}
