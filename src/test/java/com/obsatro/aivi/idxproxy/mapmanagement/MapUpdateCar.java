package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.idxservice.ProtocolVersions;
import com.obsatro.commons.idx.IdxPortAccessor;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.headunit.HeadUnitIdx;
import standin.headunit.HeadUnitMaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map update world of the tests: the car (head unit stand-in: Europe v10 with the Netherlands, region 31), the
 * update source folder the app reads (MapUpdateManager's local "packages" source) offering the Netherlands v11 and
 * Belgium (region 32, not on the car), and IdxService with the car connected (start). A test rule.
 */
class MapUpdateCar extends ExternalResource {

    static final int NL = 31, BE = 32;
    Application app;
    File source;
    File carUpdates;
    private File tmp;
    final JsonArray packages = new JsonArray();
    final JsonArray regions = new JsonArray();
    ServiceController<IdxService> service;
    HeadUnitIdx car;
    MapUpdateBinder binder;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        tmp = Files.createTempDirectory("mapupdate").toFile();
        Field f = MapUpdateManager.class.getDeclaredField("LOCAL_UPDATE_SOURCE");
        f.setAccessible(true);
        source = new File((String) f.get(null));
        deleteTree(source);
        Field list = MapUpdateManager.class.getDeclaredField("mMapUpdateInstalledPackageListManager");
        list.setAccessible(true);
        ((MapUpdateInstalledPackageListManager) list.get(null)).clearInstalledPackages(); // kept across services
        Field catalog = CatalogPersisterAndComparator.class.getDeclaredField("mInstance");
        catalog.setAccessible(true);
        catalog.set(null, null); // kept with the database of an earlier test's application
        assertTrue(source.mkdirs());
        carUpdates = new File(tmp, "car-updates");
        region(BE, "Belgium", 49.5, 2.5, 51.5, 6.4);
        offer(101, NL, 10, 11, "nl-10-11.bin", 40000);
        offer(102, NL, 10, 0, "nl-remove-10.bin", 2000);
        offer(103, NL, 11, 0, "nl-remove-11.bin", 2000);
        offer(201, BE, 0, 11, "be-11.bin", 30000);
        offer(203, BE, 11, 0, "be-remove-11.bin", 2000);
        writeCatalog();
        File meta = new File(tmp, "car-meta");
        new HeadUnitMaps("Europe", 7, 10, "2026.03", "2026-03-01", 8_000_000_000L)
                .region(NL, "Netherlands", 300_000_000L, 50.75, 3.36, 53.55, 7.23).writeTo(meta);
        car = new HeadUnitIdx(meta, carUpdates, ProtocolVersions.getIdxProtocolVersion());
    }

    void region(int id, String name, double south, double west, double north, double east) {
        JsonObject r = new JsonObject();
        r.addProperty("product_id", 7);
        r.addProperty("id", id);
        r.addProperty("name", name);
        JsonArray box = new JsonArray();
        box.add(south);
        box.add(west);
        box.add(north);
        box.add(east);
        r.add("bbox", box);
        regions.add(r);
    }

    void offer(int updateId, int region, int from, int to, String file, int size) throws IOException {
        JsonObject p = new JsonObject();
        p.addProperty("update_id", updateId);
        p.addProperty("product_id", 7);
        p.addProperty("region_id", region);
        p.addProperty("from_version_id", from);
        p.addProperty("version_id", to);
        p.addProperty("version_name", "2026.06");
        p.addProperty("date", "2026-06-01");
        p.addProperty("file", file);
        packages.add(p);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (updateId + i);
        }
        Files.write(new File(source, file).toPath(), data);
    }

    void writeCatalog() throws IOException {
        JsonObject doc = new JsonObject();
        doc.add("regions", regions);
        doc.add("packages", packages);
        Files.write(new File(source, "catalog.json").toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts IdxService, connects the car and waits for the installed regions with the catalog merged in. */
    MapUpdateCar start() throws Exception {
        service = Robolectric.buildService(IdxService.class).create();
        binder = (MapUpdateBinder) service.get().onBind(new Intent(app, IdxService.class));
        // the service lists the regions once before any car (no map meta data: an empty actions file is written); a
        // car that came sooner would be listed twice, and the second list would replace the regions start() waits for
        waitFor(() -> new File(phoneUpdates(), "actions.json").exists());
        waitFor(() -> IdxPortAccessor.getIdxPort(app) > 0);
        car.connect("127.0.0.1", IdxPortAccessor.getIdxPort(app));
        waitFor(() -> find(NL) != null && find(NL).getUpdatePackage() != null && find(BE) != null);
        return this;
    }

    private static boolean readingThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ReadingThread".equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    InstalledPackage find(int region) {
        for (InstalledPackage p : binder.getInstalledPackages()) {
            if (p.getRegionId() == region && !p.isAllRegions()) {
                return p;
            }
        }
        return null;
    }

    File phoneUpdates() {
        File root = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        return new File(root, "nds/updates");
    }

    @Override
    protected void after() {
        try {
            if (car != null) {
                car.close();
            }
        } catch (IOException ignored) {
            // closed already
        }
        // the phone's reading thread ends on the car's close; stopping the service meanwhile can deadlock under
        // Robolectric's paused clock (CommunicationReadingThread's timed wait never times out)
        long end = System.currentTimeMillis() + 5000;
        while (readingThreadAlive() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (service != null) {
            service.destroy();
        }
        deleteTree(tmp);
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
