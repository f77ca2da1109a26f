/*
 * Drives MainActivity, started through MainScreen and signed in to NavCloud. First it checks where
 * the back key and the action bar icon lead after the map opens the add-favourite screen. Then it
 * checks where the back key leads after the drawer opens the places list. The class rule starts
 * the cloud once for the class, and the per-test rule ends the activity after each test. Each UI
 * step is followed by MainScreen.idle, so queued main-looper work has run before the next
 * assertion.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.fragments.favorites.FavoritesFragment;
import com.obsatro.mydrive.trafficviewer.gui.AddFavoriteFragment;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The back key and the action bar's back ask the shown screen first; adding a favourite from the map goes back to
 * the map with the point's marker; the map shows no other screen's title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class MainScreenBackTest {
    private static final Coordinates DAM = new Coordinates(52.3731, 4.8926);
    private static final Coordinates MUSEUM = new Coordinates(52.35998, 4.88523);

    @ClassRule
    public static final ExternalResource CLOUD = MainScreen.cloud();
    @Rule
    public final ExternalResource mScreen = MainScreen.screen();

    @Test
    public void backFromAddingAFavouriteFromTheMapShowsThePointOnTheMap() throws Exception {
        final MainActivity main = MainScreen.start(RuntimeEnvironment.getApplication(), new Intent()).get();
        final MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The map view may not be in its placeholder yet when setup returns, so the test polls
        // until mapView finds it before it drives the map.
        MainScreen.waitFor(() -> mapView(main) != null);

        map.startAddFavoriteFragment(DAM, "Dam 1", null);
        MainScreen.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddFavoriteFragment);
        main.onBackPressed();
        MainScreen.idle();
        // Back from AddFavoriteFragment must land on the map with the SELECTED marker at exactly
        // the point passed in.
        assertEquals(DAM, mapView(main).getMarker(MarkerType.SELECTED).get().getLocation());

        map.startAddFavoriteFragment(MUSEUM, "Museumstraat 1", null);
        MainScreen.idle();
        // This time the action bar icon leads back instead of the back key. The check uses MUSEUM,
        // so a SELECTED marker left over from the DAM round would fail it.
        main.findViewById(R.id.iv_actionbar_icon).performClick();
        MainScreen.idle();
        assertEquals(MUSEUM, mapView(main).getMarker(MarkerType.SELECTED).get().getLocation());
        final TextView title = (TextView) main.findViewById(R.id.tv_actionbar_title);
        assertEquals("", title.getText().toString());

        // My places from the drawer, then the back key
        final ListView drawer = (ListView) main.findViewById(R.id.lv_drawer);
        // Drawer position 3 is used for My places, as the FavoritesFragment and title checks below
        // confirm; position and id are both passed as 3.
        drawer.performItemClick(null, 3, 3);
        MainScreen.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavoritesFragment);
        assertEquals(main.getString(R.string.tt_mobile_menu_myplaces), title.getText().toString());
        main.onBackPressed();
        MainScreen.idle();
        assertEquals("", title.getText().toString());
    }

    /**
     * Returns the placeholder's first child as an ONATTMapView. It returns null while the
     * placeholder is absent from the layout, and getChildAt also returns null for an empty
     * placeholder.
     */
    private static ONATTMapView mapView(final MainActivity main) {
        final ViewGroup holder = (ViewGroup) main.findViewById(R.id.vg_traffic_viewer_placeholder);
        return holder == null ? null : (ONATTMapView) holder.getChildAt(0);
    }
}
