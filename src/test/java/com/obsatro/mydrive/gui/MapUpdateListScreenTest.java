/*
 * Opens MainActivity the way the map update notification does: an ACTION_SEND intent with the
 * StartFromNotification extra set to MapUpdate. It checks that the map update list shows a
 * Netherlands row, that tapping the row starts MapRegionActivity with that package, and that the
 * footer starts MapAddActivity. The MapUpdateCarAccess rule supplies the application passed to
 * MainScreen. The cloud is started once for the class and the activity is finished after each
 * test.
 */
package com.obsatro.mydrive.gui;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateCarAccess;
import com.obsatro.aivi.idxproxy.mapmanagement.wrappers.InstalledPackageParcelable;
import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.activities.MapAddActivity;
import com.obsatro.mydrive.gui.activities.MapRegionActivity;
import com.obsatro.mydrive.gui.list.MapUpdateRow;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map update list on the main screen, opened from the map update notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class MapUpdateListScreenTest {

    @Rule
    public final MapUpdateCarAccess world = new MapUpdateCarAccess();

    @BeforeClass
    public static void startCloud() throws Exception {
        MainScreen.startCloud();
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        MainScreen.stopCloud();
    }

    @After
    public void finish() throws Exception {
        MainScreen.finish(world.app());
    }

    @Test
    public void listShowsTheCarsRegionsAndOpensTheirDetails() throws Exception {
        Intent fromNotification = new Intent(Intent.ACTION_SEND);
        fromNotification.putExtra("StartFromNotification", "MapUpdate");
        MainActivity main = MainScreen.start(world.app(), fromNotification).get();
        // Rows appear after startup, so the test polls until row finds the package before clicking
        // it.
        MainScreen.waitFor(() -> row(main, "Netherlands") >= 0);
        ListView list = main.findViewById(R.id.tt_map_update);
        int nl = row(main, "Netherlands");
        // The row's view is built from the adapter and passed with its index as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(nl, null, list), nl, nl);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MapRegionActivity.class.getName(), details.getComponent().getClassName());
        // The tapped package travels in the installed_package parcelable extra, and its region id
        // is checked.
        InstalledPackageParcelable p = details.getParcelableExtra("installed_package");
        assertEquals(31, p.getRegionId());

        TextView addMaps = main.findViewById(R.id.tt_map_update_footer);
        addMaps.performClick();
        // getNextStartedActivity has already taken the details intent, so this returns the one
        // started by the footer.
        assertEquals(MapAddActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the index of the first row whose installed package has the given name. It returns -1
     * while the list is absent or no row matches, and rows without an installed package wrapper
     * are skipped.
     */
    private static int row(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.tt_map_update);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            MapUpdateRow row = (MapUpdateRow) list.getAdapter().getItem(i);
            if (row.mInstalledPackageWrapper != null
                    && name.equals(row.mInstalledPackageWrapper.getInstalledPackage().getName())) {
                return i;
            }
        }
        return -1;
    }
}
