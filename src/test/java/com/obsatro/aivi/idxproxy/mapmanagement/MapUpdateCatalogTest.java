/*
 * Checks how the catalog is merged with the car's regions. After start(), the Netherlands carries
 * the v11 update and Belgium appears as not installed, and a notification with id 69 announces the
 * updates. When the car's metadata changes with the same catalog, no new notification follows. A
 * new offer makes the notification appear again. A service with no car connected reports no
 * installed packages at all.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The car's regions and the update catalog: checked, remembered, notified. */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateCatalogTest {

    @Rule
    public final MapUpdateCar world = new MapUpdateCar();

    @Test
    public void catalogIsMergedIntoTheCarsRegionsRememberedAndNotified() throws Exception {
        world.start();
        // Offer 101 gives the v11 version and its 40000 byte size.
        assertEquals(InstalledPackage.PackageState.kUpdateAvailable, world.find(MapUpdateCar.NL).getState());
        assertEquals(11, world.find(MapUpdateCar.NL).getUpdatePackage().getVersionId());
        assertEquals(40000, world.find(MapUpdateCar.NL).getUpdatePackage().getSizeInBytes());
        // Belgium comes from the catalog alone, so it counts as kNotInstalled.
        assertEquals(InstalledPackage.PackageState.kNotInstalled, world.find(MapUpdateCar.BE).getState());
        assertEquals("Belgium", world.find(MapUpdateCar.BE).getName());

        NotificationManager nm = (NotificationManager) world.app.getSystemService(Context.NOTIFICATION_SERVICE);
        MapUpdateCar.waitFor(() -> shadowOf(nm).getNotification(69) != null);
        Notification n = shadowOf(nm).getNotification(69);
        assertEquals("Map updates available", shadowOf(n).getContentTitle().toString());

        // the same catalog again (the car's maps changed): remembered, no new notice
        nm.cancelAll();
        world.car.metaDataChanged();
        // Waits until the app asks the car for its metadata, then allows 1.5 s of real time for
        // the comparison before the notification is checked.
        assertNotNull(world.car.await("nds.get_map_meta_data", 10000));
        Thread.sleep(1500);
        MapUpdateCar.waitFor(() -> world.find(MapUpdateCar.NL) != null);
        assertNull(shadowOf(nm).getNotification(69));

        // a new update in the catalog: noticed
        world.offer(301, MapUpdateCar.NL, 10, 12, "nl-10-12.bin", 1000);
        world.writeCatalog();
        world.car.metaDataChanged();
        MapUpdateCar.waitFor(() -> shadowOf(nm).getNotification(69) != null);
    }

    @Test
    public void withoutTheCarsMapsThereAreNoRegions() throws Exception {
        // start() is not called, so no car is connected and only the service and its binder exist.
        world.service = org.robolectric.Robolectric.buildService(com.obsatro.aivi.idxproxy.idxservice.IdxService.class).create();
        world.binder = (MapUpdateBinder) world.service.get().onBind(new android.content.Intent());
        // Waits in real time and idles once, then expects an empty package list.
        Thread.sleep(700);
        MapUpdateCar.waitFor(() -> true);
        assertEquals(0, world.binder.getInstalledPackages().size());
    }
}
