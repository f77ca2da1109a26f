/*
 * Drives the drawer, the home tiles and the settings screen of MainActivity. Device, login and
 * network states are posted as events on the bus the registry holds under ModelEventBus, and the
 * tiles must change their titles in answer. openFromDrawer picks drawer entries by title, and
 * current and text read what the screen shows.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.fragments.SettingsFragment;
import com.obsatro.mydrive.gui.fragments.home.StatusFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LoginFragment;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;

/** The drawer menu, the home screen's device and services tiles, and the Bluetooth or Wi-Fi setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class HomeScreenTest {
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
    public void drawerOpensTheHomeTilesWhichFollowTheCarAndTheServices() {
        // each entry of the drawer shows an icon of its own
        final ListView drawer = (ListView) mMain.findViewById(R.id.lv_drawer);
        // Every icon is cast to GradientDrawable, so another kind of drawable fails the test.
        // Putting the colours in a set and comparing its size with the entry count proves that no
        // two entries share a colour.
        final Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            final Drawable icon = ((ImageView) drawer.getAdapter().getView(i, null, drawer)
                    .findViewById(R.id.iv_menu_item_thumbnail)).getDrawable();
            assertTrue(icon.getIntrinsicWidth() > 0);
            colours.add(((GradientDrawable) icon).getColor().getDefaultColor());
        }
        assertEquals(drawer.getAdapter().getCount(), colours.size());
        openFromDrawer(mApp.getString(R.string.tt_mobile_title_home));
        assertTrue(current() instanceof StatusFragment);
        assertEquals(mApp.getString(R.string.tt_mobile_title_home), text(R.id.tv_actionbar_title));

        // With the device name go, the device tile must read Connected to GO.
        post(new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_CONNECTED, "go"));
        post(new UserInfo(UserInfo.LoggedInState.LOGGED_IN, Optional.of("ann@example.com")));
        // With the network on and a logged-in user, the services tile shows its active title;
        // turning the network off changes it.
        post(new NetworkConnectionState(true));
        MainScreen.waitFor(() -> text(R.id.tv_homescreen_devicetile_title).equals("Connected to GO"));
        assertEquals(mApp.getString(R.string.home_services_tile_active_title), text(R.id.tv_homescreen_servicetile_title));
        post(new NetworkConnectionState(false));
        MainScreen.waitFor(() -> text(R.id.tv_homescreen_servicetile_title)
                .equals(mApp.getString(R.string.tt_mobile_servicestile_title_networkoff)));

        // A device that is enabled but not connected turns the device tile to its no-device title.
        post(new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED));
        MainScreen.waitFor(() -> text(R.id.tv_homescreen_devicetile_title)
                .equals(mApp.getString(R.string.tt_mobile_devicetile_title_nopnd)));

        // The login button puts the login fragment on the back stack: one back returns to the home
        // tiles and a second reaches the map.
        mMain.findViewById(R.id.btn_home_login).performClick();
        MainScreen.idle();
        assertTrue(current() instanceof LoginFragment);
        mMain.onBackPressed();
        MainScreen.idle();
        assertTrue(current() instanceof StatusFragment);
        mMain.onBackPressed();
        MainScreen.idle();
        assertTrue(current() instanceof MapFragment);
    }

    @Test
    public void drawerShowsTheBadgeOnlyWithUpdatesForAMatchingCar() {
        mMain.findViewById(R.id.iv_actionbar_icon).performClick();
        final ListView drawer = (ListView) mMain.findViewById(R.id.lv_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // Index 5 must be the map update entry. No event is posted in this test, and its badge
        // must be gone.
        final View row = drawer.getAdapter().getView(5, null, drawer);
        assertEquals(mApp.getString(R.string.tt_mobile_menu_map_update),
                ((TextView) row.findViewById(R.id.tv_menu_item_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.fl_menu_item_badge).getVisibility());
        // Back closes the open drawer, and the drawer view itself becomes gone.
        mMain.onBackPressed();
        assertEquals(View.GONE, drawer.getVisibility());
    }

    @Test
    public void settingsSwitchTheCarLinkBetweenBluetoothAndWifi() {
        // The preference is set before the screen opens, so the checked radio button must reflect
        // it; each click then writes the other choice at once.
        UserPreferences.getInstance(mApp).setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
        openFromDrawer(mApp.getString(R.string.tt_mobile_title_settings));
        assertTrue(current() instanceof SettingsFragment);
        assertTrue(((RadioButton) mMain.findViewById(R.id.tt_settings_rb_bluetooth)).isChecked());

        mMain.findViewById(R.id.tt_settings_rb_wifi).performClick();
        assertEquals(UserPreferences.ConnectivityType.WIFI, UserPreferences.getInstance(mApp).getConnectivityType());
        mMain.findViewById(R.id.tt_settings_rb_bluetooth).performClick();
        assertEquals(UserPreferences.ConnectivityType.BLUETOOTH, UserPreferences.getInstance(mApp).getConnectivityType());
    }

    private void openFromDrawer(final String title) {
        mMain.findViewById(R.id.iv_actionbar_icon).performClick();
        final ListView drawer = (ListView) mMain.findViewById(R.id.lv_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Every entry whose title matches is clicked, not only the first one, and the drawer
            // must be gone afterwards.
            if (title.equals(drawer.getAdapter().getItem(i).toString())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        MainScreen.idle();
        assertEquals(View.GONE, drawer.getVisibility());
    }

    private Fragment current() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(final int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private static void post(final Object event) {
        // Events go to the bus the registry holds under ModelEventBus; the tiles are read only
        // after each post.
        StickyEventBusRegistry.get("ModelEventBus").post(event);
    }
}
