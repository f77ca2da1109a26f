/*
 * Stores a home favourite at 50.63 N, 5.57 E. That point lies inside Belgium's catalog box
 * (latitude 49.5 to 51.5, longitude 2.5 to 6.4) and south of the car's Netherlands box, which
 * starts at 50.75. The test then checks that FavoriteRegionBarViewModel shows its bar with the
 * home question. Pressing the bar hands a FavoriteRegionFragment to MapAddActivity, and clicking
 * the only entry in its list selects Belgium for install and hides the bar again. Both LiveData
 * values are observed forever into atomic references, which waitFor then polls.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.widget.ListView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.mapmanagement.gui.FavoriteRegionFragment;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.gui.activities.MapAddActivity;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The map screen's bar offers the region of the user's home the car lacks, and its fragment downloads it. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRegionBarTest {

    @Rule
    public final MapUpdateCar world = new MapUpdateCar();

    @Test
    public void homeInAMissingRegionIsOfferedAndDownloaded() throws Exception {
        world.start();
        // Any bind to IdxService made by the view model or the fragment receives the world's
        // binder.
        shadowOf(world.app).setComponentNameAndServiceForBindService(new ComponentName(world.app, IdxService.class),
                world.binder);
        NavCloudHelper.getInstance(world.app).getCloudSynchronizationManager()
                .addFavorite(CloudSynchronizationManager.FavoriteType.HOME, new Coordinates(50.63, 5.57), null, null);

        FavoriteRegionBarViewModel bar = new FavoriteRegionBarViewModel(world.app);
        AtomicReference<Integer> question = new AtomicReference<>();
        AtomicReference<Boolean> shown = new AtomicReference<>();
        // Observers are registered before waiting, so the values posted while the main looper
        // idles are captured.
        bar.getBarQuestion().observeForever((Observer<Integer>) question::set);
        bar.getShouldDisplayInformationBar().observeForever((Observer<Boolean>) shown::set);
        MapUpdateCar.waitFor(() -> Boolean.TRUE.equals(shown.get()));
        assertEquals(R.string.tt_favorite_mapupdate_home, (int) question.get());

        ActivityController<MapAddActivity> screen = Robolectric.buildActivity(MapAddActivity.class).setup();
        AtomicReference<android.support.v4.app.Fragment> opened = new AtomicReference<>();
        // pressBar passes the fragment to this callback. It is kept for inspection and placed in
        // the activity so that its view gets created.
        bar.pressBar(fragment -> {
            opened.set(fragment);
            screen.get().replaceFragment(fragment);
        });
        // A single idle lets the fragment transaction commit before the fragment's view is read.
        MapUpdateCar.waitFor(() -> true);
        FavoriteRegionFragment fragment = (FavoriteRegionFragment) opened.get();
        assertNotNull(fragment.getView());
        ListView list = fragment.getView().findViewById(R.id.tt_map_update_list);
        // The list holds exactly one entry, and clicking position 0 selects that region.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Waits first for any change away from kNotInstalled, then for kSelectedToInstall, so an
        // intermediate state such as kDownloadInProgress is passed through.
        MapUpdateCar.waitFor(() -> world.find(MapUpdateCar.BE).getState() != InstalledPackage.PackageState.kNotInstalled);
        MapUpdateCar.waitFor(() -> world.find(MapUpdateCar.BE).getState() == InstalledPackage.PackageState.kSelectedToInstall);
        // The bar hides once the missing region has been selected.
        MapUpdateCar.waitFor(() -> Boolean.FALSE.equals(shown.get()));
    }
}
