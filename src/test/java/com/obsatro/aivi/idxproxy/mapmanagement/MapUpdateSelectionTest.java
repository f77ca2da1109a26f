/*
 * Covers region selection through the binder. Deleting the Netherlands fetches its removal package
 * and writes a kOperationDelete action. Cancelling a Belgium download leaves no file, no partial
 * file and no action. Restoring a downloaded update makes the Netherlands available again and
 * removes its action. Deleting a source file makes a download fail as a network error; a retry
 * with the file back installs the region, while cancelling the stash leaves the retry with nothing
 * to do.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Delete, cancel and restore a region; a download failed for the network stashed, retried or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateSelectionTest {

    @Rule
    public final MapUpdateCar world = new MapUpdateCar();

    private InstalledPackage.PackageState state(int region) {
        return world.find(region).getState();
    }

    @Test
    public void deleteFetchesTheRemovalPackageForTheCar() throws Exception {
        world.start();
        world.binder.deleteMap(world.find(MapUpdateCar.NL));
        // The region shows as pending deletion as soon as deleteMap returns.
        assertTrue(MapUpdateInstalledPackageListManager.showInPendingDeletion(world.find(MapUpdateCar.NL)));
        // The car holds v10, so the 2000-byte removal package for version 10 is the one fetched.
        MapUpdateCar.waitFor(() -> new File(world.phoneUpdates(), "nl-remove-10.bin").length() == 2000
                && MapUpdateDownloadTest.action(world.phoneUpdates(), MapUpdateCar.NL) != null);
        assertEquals("kOperationDelete", MapUpdateDownloadTest.action(world.phoneUpdates(), MapUpdateCar.NL)
                .get("operation").getAsString());
    }

    @Test
    public void cancelAndRestoreGiveTheRegionBack() throws Exception {
        world.start();
        world.binder.updateMap(world.find(MapUpdateCar.BE));
        assertEquals(InstalledPackage.PackageState.kDownloadInProgress, state(MapUpdateCar.BE));
        world.binder.cancelMapUpdate(world.find(MapUpdateCar.BE));
        // Cancelling returns the state to kNotInstalled before the call returns.
        assertEquals(InstalledPackage.PackageState.kNotInstalled, state(MapUpdateCar.BE));
        // Waits 2.5 s of real time so that late download work would have landed before the checks
        // for files and an action.
        Thread.sleep(2500);
        MapUpdateCar.waitFor(() -> true);
        assertEquals(InstalledPackage.PackageState.kNotInstalled, state(MapUpdateCar.BE));
        assertFalse(new File(world.phoneUpdates(), "be-11.bin").exists());
        assertFalse(new File(world.phoneUpdates(), "be-11.bin.npa").exists());
        assertNull(MapUpdateDownloadTest.action(world.phoneUpdates(), MapUpdateCar.BE));

        world.binder.updateMap(world.find(MapUpdateCar.NL));
        MapUpdateCar.waitFor(() -> state(MapUpdateCar.NL) == InstalledPackage.PackageState.kUpdateDownloaded);
        // restore() sets kUpdateAvailable at once; removing the action follows later, so it is
        // awaited.
        world.binder.restore(world.find(MapUpdateCar.NL));
        assertEquals(InstalledPackage.PackageState.kUpdateAvailable, state(MapUpdateCar.NL));
        MapUpdateCar.waitFor(() -> MapUpdateDownloadTest.action(world.phoneUpdates(), MapUpdateCar.NL) == null);
    }

    @Test
    public void networkErrorIsStashedThenRetriedOrCancelled() throws Exception {
        world.start();
        MapUpdateDownloadTest.Progress listener = new MapUpdateDownloadTest.Progress();
        world.binder.register(listener);
        File onServer = new File(world.source, "be-11.bin");
        // The bytes are kept so the same file can be written back before the retry.
        byte[] data = Files.readAllBytes(onServer.toPath());
        assertTrue(onServer.delete());

        world.binder.updateMap(world.find(MapUpdateCar.BE));
        MapUpdateCar.waitFor(() -> listener.networkError);
        // After the network error the region is back at kNotInstalled while the request stays
        // stashed.
        assertEquals(InstalledPackage.PackageState.kNotInstalled, state(MapUpdateCar.BE));

        Files.write(onServer.toPath(), data);
        // With the file restored, the retry brings Belgium to kSelectedToInstall with all 30000
        // bytes.
        world.binder.retryAllStashedMapRequests();
        MapUpdateCar.waitFor(() -> state(MapUpdateCar.BE) == InstalledPackage.PackageState.kSelectedToInstall);
        assertEquals(30000, new File(world.phoneUpdates(), "be-11.bin").length());

        // failed again, and this time the stash is dropped: a retry does nothing
        listener.networkError = false;
        File nl = new File(world.source, "nl-10-11.bin");
        assertTrue(nl.delete());
        world.binder.updateMap(world.find(MapUpdateCar.NL));
        MapUpdateCar.waitFor(() -> listener.networkError);
        world.binder.cancelAllStashedMapRequests();
        world.binder.retryAllStashedMapRequests();
        // Checked right away: after cancelAllStashedMapRequests the retry leaves the Netherlands
        // at kUpdateAvailable.
        assertEquals(InstalledPackage.PackageState.kUpdateAvailable, state(MapUpdateCar.NL));
    }
}
