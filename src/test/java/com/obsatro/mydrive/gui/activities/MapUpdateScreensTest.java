/*
 * Drives the map update screens against the IdxService binder that the MapUpdateCarAccess rule
 * supplies, and checks region states through the same rule. The @Before hook registers
 * world.binder() as what Robolectric returns when the app binds the IdxService component, so each
 * activity under test talks to that binder. Each test then builds an activity, lets world.idle()
 * settle it, acts on views or dialogs, and waits with world.waitFor until a region package reaches
 * the expected state. A charges warning is confirmed through its positive button before a download
 * goes ahead.
 */
package com.obsatro.mydrive.gui.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateCarAccess;
import com.obsatro.aivi.idxproxy.mapmanagement.wrappers.InstalledPackageParcelable;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;
import com.obsatro.mydrive.gui.list.MapUpdateRow;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-maps screen, the region details and its automatic update setting, with IdxService bound. */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateScreensTest {

    /**
     * Shared by all three tests as a JUnit rule; the hook and every test reach the app, the binder
     * and the region packages only through it.
     */
    @Rule
    public final MapUpdateCarAccess world = new MapUpdateCarAccess();

    @Before
    public void bindIdxService() {
        shadowOf(world.app()).setComponentNameAndServiceForBindService(
                new ComponentName(world.app(), IdxService.class), world.binder());
    }

    @Test
    public void addMapsListsTheMissingRegionAndFetchesIt() throws Exception {
        ActivityController<MapAddActivity> add = Robolectric.buildActivity(MapAddActivity.class).setup();
        world.idle();
        ListView list = add.get().findViewById(R.id.tt_map_update);
        // Stays -1 unless a row with region id 32 exists; when several rows match, the last index
        // wins, and the assert below fails on -1.
        int belgium = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MapUpdateRow row = (MapUpdateRow) list.getAdapter().getItem(i);
            // Rows without a package wrapper are skipped before the region id is read, so they
            // cannot throw here.
            if (row.mInstalledPackageWrapper != null
                    && row.mInstalledPackageWrapper.getInstalledPackage().getRegionId() == 32) {
                belgium = i;
            }
        }
        assertTrue(belgium >= 0);
        // performItemClick takes a view, a position and an id; the view is fetched from the
        // adapter, and the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(belgium, null, list), belgium, belgium);
        // on mobile data the app warns about the charges first
        AlertDialog charges = ShadowAlertDialog.getLatestAlertDialog();
        charges.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        world.waitFor(() -> world.belgium().getState() == InstalledPackage.PackageState.kDownloadInProgress);
        add.pause().stop().destroy();
    }

    @Test
    public void networkErrorScreenRetriesTheStashedDownload() throws Exception {
        // Removing the region's file from the rule's source directory makes the next download
        // fail; its bytes are kept so the file can be put back before the retry.
        File onServer = new File(world.source(), "be-11.bin");
        byte[] data = Files.readAllBytes(onServer.toPath());
        assertTrue(onServer.delete());
        ActivityController<MapAddActivity> add = Robolectric.buildActivity(MapAddActivity.class).setup();
        world.idle();
        world.binder().updateMap(world.belgium());
        // peekNextStartedActivity leaves the intent queued, so polling does not consume it;
        // getNextStartedActivity below then takes it to build the error screen.
        world.waitFor(() -> {
            Intent next = shadowOf(add.get()).peekNextStartedActivity();
            return next != null && ErrorActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent error = shadowOf(add.get()).getNextStartedActivity();
        assertEquals(InstalledPackage.PackageState.kNotInstalled, world.belgium().getState());

        Files.write(onServer.toPath(), data);
        // The error screen is built from the intent the add screen sent, so its retry button works
        // from what that intent carries.
        ActivityController<ErrorActivity> screen = Robolectric.buildActivity(ErrorActivity.class, error).setup();
        world.idle();
        screen.get().findViewById(R.id.error_btn_action).performClick();
        AlertDialog charges = ShadowAlertDialog.getLatestAlertDialog();
        charges.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        world.waitFor(() -> world.belgium().getState() == InstalledPackage.PackageState.kSelectedToInstall);
    }

    @Test
    public void regionDetailsUpdateAndAutomaticUpdateSetting() throws Exception {
        Intent details = new Intent(world.app(), MapRegionActivity.class);
        details.putExtra("installed_package", new InstalledPackageParcelable(world.netherlands()));
        ActivityController<MapRegionActivity> region = Robolectric.buildActivity(MapRegionActivity.class, details).setup();
        world.idle();
        // The version row is an included list control; its secondary text view holds the version
        // shown to the user.
        TextView version = region.get().findViewById(R.id.tt_map_version).findViewById(R.id.tv_list_control_secondary);
        assertEquals("2026.03", version.getText().toString());

        region.get().findViewById(R.id.tt_automatic_update).performClick();
        // The click only queues the settings intent; the settings screen is then built by hand
        // from that intent.
        Intent settings = shadowOf(region.get()).getNextStartedActivity();
        assertEquals(AutoUpdateSettingsActivity.class.getName(), settings.getComponent().getClassName());
        ActivityController<AutoUpdateSettingsActivity> auto = Robolectric.buildActivity(AutoUpdateSettingsActivity.class,
                settings).setup();
        ((RadioButton) auto.get().findViewById(R.id.tt_automatic_update_wifi)).performClick();
        // Choosing the Wi-Fi button is expected to store WIFI_ONLY for region 31 in the
        // preferences singleton at once.
        assertEquals(MapAutoUpdatePreferences.AutoUpdateSetting.WIFI_ONLY,
                MapAutoUpdatePreferences.getInstance(world.app()).getAutoUpdateSetting(31));

        Button update = region.get().findViewById(R.id.btn_update_map);
        update.performClick();
        AlertDialog charges = ShadowAlertDialog.getLatestAlertDialog();
        // Here a charges dialog may or may not appear, so it is confirmed only when one was shown.
        if (charges != null) {
            charges.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        world.waitFor(() -> world.netherlands().getState() == InstalledPackage.PackageState.kDownloadInProgress);
    }
}
