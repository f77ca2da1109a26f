/*
 * Downloads the Netherlands update through the binder and checks progress, the files and the KPI
 * timing. The Progress listener records callbacks and is also used by AutoUpdateTest and
 * MapUpdateSelectionTest. action() reads one region's entry from an actions.json file. The test
 * checks free and used space, the state change, the progress steps and that the copy matches byte
 * for byte. It then waits for the car to pull the folder and checks the single KPI result.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.aivi.idxproxy.kpi.MapUpdateKpiManager;
import com.obsatro.aivi.idxproxy.kpi.MapUpdateTimingInfo;
import com.obsatro.aivi.idxproxy.mapmanagement.events.KpiMeasurementEvent;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IMapUpdateListener;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An update downloaded for the car with progress and KPI timing; the car gets the actions file and packages. */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateDownloadTest {

    @Rule
    public final MapUpdateCar world = new MapUpdateCar();

    @After
    public void stop() throws Exception {
        // Resets the KPI manager singleton so that its results do not carry over into a later
        // test.
        MapUpdateKpiManager.getInstance().reset();
    }

    static class Progress implements IMapUpdateListener {
        /**
         * A synchronized list and volatile fields, because callbacks may arrive on a thread other
         * than the test's.
         */
        final List<Integer> percentages = Collections.synchronizedList(new ArrayList<>());
        volatile boolean networkError;
        volatile long freeSpace = -1;

        @Override public void onProgress(InstalledPackage p, int percentage) { percentages.add(percentage); }
        @Override public void onMapMetaDataChangeReceived() { }
        @Override public void onUsedMapSpaceChanged(long usedSpace) { }
        @Override public void onFreeMapSpaceChanged(long free) { freeSpace = free; }
        @Override public void onTempMapSpaceChanged(long tempSpace) { }
        @Override public void onInstalledPackagesReceived(List<InstalledPackage> packages) { }
        @Override public void onNetworkErrorDuringDownload() { networkError = true; }
    }

    /**
     * Parses actions.json as an array and returns the first entry whose region_id matches, or null
     * if there is none. Callers wait for the file to exist first, because reading a missing file
     * throws.
     */
    static JsonObject action(File folder, int region) throws Exception {
        JsonArray actions = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, "actions.json")
                .toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getAsJsonObject().get("region_id").getAsInt() == region) {
                return actions.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void updateIsFetchedWithProgressAndHandedToTheCar() throws Exception {
        world.start();
        Progress progress = new Progress();
        world.binder.register(progress);
        // Posts the start of a MAP_DOWNLOAD measurement so that the download's timing is recorded.
        EventBus.getDefault().post(new KpiMeasurementEvent(true, KpiMeasurementEvent.KpiType.MAP_DOWNLOAD));
        MapUpdateCar.waitFor(() -> true);
        // These are the values written to the car's metadata in MapUpdateCar.
        assertEquals(8_000_000_000L, world.binder.getFreeHeadUnitSpace());
        assertEquals(300_000_000L, world.binder.getUsedMapSpace());

        world.binder.updateMap(world.find(MapUpdateCar.NL));
        // updateMap sets kDownloadInProgress before it returns.
        assertEquals(InstalledPackage.PackageState.kDownloadInProgress, world.find(MapUpdateCar.NL).getState());
        MapUpdateCar.waitFor(() -> world.find(MapUpdateCar.NL).getState() == InstalledPackage.PackageState.kUpdateDownloaded);
        // The exact sequence is asserted, including the second 100.
        assertEquals(Arrays.asList(25, 50, 75, 100, 100), progress.percentages);
        assertEquals(100, world.find(MapUpdateCar.NL).getUpdatePackage().getDownloadPercentage());

        File phone = world.phoneUpdates();
        // the app writes the car's actions file once the update is in
        MapUpdateCar.waitFor(() -> new File(phone, "actions.json").exists() && action(phone, MapUpdateCar.NL) != null);
        assertArrayEquals(Files.readAllBytes(new File(world.source, "nl-10-11.bin").toPath()),
                Files.readAllBytes(new File(phone, "nl-10-11.bin").toPath()));
        // The removal package for v11 (103) is fetched with the update, and both ids appear in the
        // action's packages.
        assertTrue(new File(phone, "nl-remove-11.bin").exists());
        JsonObject action = action(phone, MapUpdateCar.NL);
        assertEquals("kOperationUpdate", action.get("operation").getAsString());
        assertTrue(action.getAsJsonArray("packages").toString().contains("101"));
        assertTrue(action.getAsJsonArray("packages").toString().contains("103"));

        // the car pulls the update folder when told an update is available
        MapUpdateCar.waitFor(() -> new File(world.carUpdates, "nl-10-11.bin").length() == 40000
                && new File(world.carUpdates, "actions.json").exists()
                && action(world.carUpdates, MapUpdateCar.NL) != null);

        List<MapUpdateTimingInfo> kpi = MapUpdateKpiManager.getInstance().getResults();
        assertEquals(1, kpi.size());
        assertFalse(kpi.get(0).isError());
        // 42000 is the 40000-byte update plus the 2000-byte nl-remove-11.bin.
        assertEquals(42000, kpi.get(0).getDownloadSize());
    }
}
