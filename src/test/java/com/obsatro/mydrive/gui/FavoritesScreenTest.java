/*
 * Checks the My places screen of MainActivity. A favourite added through
 * CloudSynchronizationManager is renamed from a second session opened by MainScreen.otherDevice,
 * and it must then show in the list under its new name; picking it opens the map. Picking the home
 * entry opens its search. Rows are located by their text through position, which builds each row
 * view afresh.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.fragments.favorites.FavoritesFragment;
import com.obsatro.mydrive.gui.fragments.favorites.SearchFavoriteFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.domain.Favorite;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * My places lists the favourites synced with NavCloud (a favourite saved on the phone, renamed on another device
 * of the user), opens one on the map, and offers home and work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class FavoritesScreenTest {
    private Application mApp;
    private MainActivity mMain;

    @ClassRule
    public static final ExternalResource CLOUD = MainScreen.cloud();
    @Rule
    public final ExternalResource mScreen = MainScreen.screen();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mMain = MainScreen.start(mApp, new Intent()).get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void myPlacesShowsTheSyncedFavouritesAndOpensOneOnTheMap() throws Exception {
        // The favourite named Office is added from the phone's side, before the other session
        // exists.
        NavCloudHelper.getInstance(mApp).getCloudSynchronizationManager().addFavorite(
                CloudSynchronizationManager.FavoriteType.REGULAR, new Coordinates(52.3731, 4.8926), null, "Office");
        final NavCloudSession tablet = MainScreen.otherDevice("tablet-1", "Tablet");
        // The other session can only rename the favourite once it sees it, so the test waits for
        // one named Office in its list.
        MainScreen.waitFor(() -> tabletFavorite(tablet, "Office") != null);
        // The rename goes through the other session, so the new name can only reach the phone by
        // synchronisation.
        tablet.updateFavorite(tabletFavorite(tablet, "Office").copy().setName("Head office").build().getValue());

        openMyPlaces();
        assertTrue(current() instanceof FavoritesFragment);
        assertEquals(mApp.getString(R.string.tt_mobile_menu_myplaces), text(R.id.tv_actionbar_title));
        final ListView list = (ListView) mMain.findViewById(R.id.lv_favorites);
        // The row is found by its coordinates text, 52.3731 and 4.8926 shown with five decimals
        // and N and E, which stays fixed while the name changes.
        MainScreen.waitFor(() -> position(list, "52.37310N, 4.89260E") >= 0);
        final int office = position(list, "52.37310N, 4.89260E");
        // The name is read from the adapter item, not from the row view, and is awaited because it
        // changes only when the rename arrives.
        MainScreen.waitFor(() -> "Head office".equals(((LocationListItem<FavoriteWrapper>) list.getAdapter().getItem(office))
                .getRepresentedObject().getName()));

        list.performItemClick(list.getAdapter().getView(office, null, list), office, office);
        MainScreen.idle();
        assertTrue(current() instanceof MapFragment);
        // Opening the map from the list leaves nothing on the back stack.
        assertEquals(0, mMain.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void settingHomeStartsItsSearch() {
        openMyPlaces();
        final ListView list = (ListView) mMain.findViewById(R.id.lv_favorites);
        // The home entry is found by its button text, so its index does not matter.
        final int home = position(list, mApp.getString(R.string.tt_mobile_add_home_button));
        assertTrue(home >= 0);
        list.performItemClick(list.getAdapter().getView(home, null, list), home, home);
        MainScreen.idle();
        assertTrue(current() instanceof SearchFavoriteFragment);
        mMain.onBackPressed();
        MainScreen.idle();
        assertTrue(current() instanceof FavoritesFragment);
    }

    private void openMyPlaces() {
        mMain.findViewById(R.id.iv_actionbar_icon).performClick();
        final ListView drawer = (ListView) mMain.findViewById(R.id.lv_drawer);
        // My places must be the drawer entry at index 3.
        final int places = 3;
        assertEquals(mApp.getString(R.string.tt_mobile_menu_myplaces), drawer.getAdapter().getItem(places).toString());
        drawer.performItemClick(drawer.getAdapter().getView(places, null, drawer), places, places);
        MainScreen.idle();
    }

    /** The row whose texts hold the given text, or -1. */
    private static int position(final ListView list, final String text) {
        // Scans the rows in order and returns the first whose primary or secondary text contains
        // the given text, so a text can match a longer row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final android.view.View row = list.getAdapter().getView(i, null, list);
            for (final int id : new int[]{R.id.tv_list_control_primary, R.id.tv_list_control_secondary}) {
                if (((TextView) row.findViewById(id)).getText().toString().contains(text)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static Favorite tabletFavorite(final NavCloudSession tablet, final String name) {
        // Fetches the other session's favourites again on each call and returns the first whose
        // name is equal, or null, which the waiting caller tests.
        for (final Favorite favorite : tablet.getFavorites().getFavorites()) {
            if (favorite.getName().equals(name)) {
                return favorite;
            }
        }
        return null;
    }

    private Fragment current() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(final int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }
}
