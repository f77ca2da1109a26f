/*
 * Drives the contacts screen of MainActivity against a ContentProvider registered under the
 * contacts authority, so the app reads fixed rows. Each test opens the screen from the drawer and
 * either replays the permission result into the activity by hand or grants the permissions first.
 * It then follows the contact list either to the address list of a contact with two addresses and
 * the map marker of a found address, or to the search offered for an address that is not found. A
 * NavKitWorkerStandIn server is started before each test and stopped after it.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.fragments.contacts.ContactMultipleFragment;
import com.obsatro.mydrive.gui.fragments.contacts.ContactWrongAddressFragment;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsFragment;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsPermissionRequestFragment;
import com.obsatro.mydrive.gui.fragments.contacts.NKWRequestIndicatorFragment;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.navkitworker.NavKitWorkerStandIn;

/**
 * The contacts screen asks for the permission, then lists the phone's contacts (from the contacts provider the
 * test plays) sorted by name, with no, one or several addresses; one with several opens the address list, an
 * address the NavKit worker (stand-in) finds shows on the map in the contact's balloon, one it does not find offers
 * to search it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class ContactsScreensTest {
    private Application mApp;
    private MainActivity mMain;
    /**
     * This server is started in setUp on NavKitWorkerStandIn.PROXY_PORT and stopped in tearDown,
     * so one test's server is gone before the next takes the port.
     */
    private NavKitWorkerStandIn mNavKit;

    /** The phone's contacts provider with three contacts: one without address, one with one, one with two. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with a new MatrixCursor laid out by the caller's projection. Paths
         * starting with /contacts get the three contacts, and any other path gets the postal rows.
         * Values are placed by position, so they fit only a projection whose columns come in the
         * order the app asks for. Selection, arguments and sort order are ignored, which leaves
         * sorting and grouping to the app.
         */
        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
                final String sortOrder) {
            final MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/contacts")) {
                // The rows come as carl, Anna, Bob while the list must show Anna, Bob, carl, so
                // the order on screen comes from the app's own sorting.
                cursor.addRow(new Object[]{1L, "carl", null, null});
                cursor.addRow(new Object[]{2L, "Anna", null, null});
                cursor.addRow(new Object[]{3L, "Bob", null, null});
            } else {
                // The first value is the contact id: contact 1 has two postal rows, contact 3 has
                // one and contact 2 has none. Contact 3's address is the one the worker does not
                // find.
                cursor.addRow(new Object[]{1L, 11L, StructuredPostal.TYPE_HOME, null, "Damrak 1", "Amsterdam", null, "1012", "Netherlands"});
                cursor.addRow(new Object[]{1L, 12L, StructuredPostal.TYPE_WORK, null, "Coolsingel 40", "Rotterdam", null, "3011", "Netherlands"});
                cursor.addRow(new Object[]{3L, 31L, StructuredPostal.TYPE_HOME, null, "Nergensstraat 99", "Atlantis", null, "9999", "Netherlands"});
            }
            return cursor;
        }

        @Override
        public String getType(final Uri uri) {
            return null;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            return null;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] args) {
            return 0;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
            return 0;
        }
    }

    @ClassRule
    public static final ExternalResource CLOUD = MainScreen.cloud();
    @Rule
    public final ExternalResource mScreen = MainScreen.screen();

    @Before
    public void setUp() throws Exception {
        mNavKit = NavKitWorkerStandIn.start(NavKitWorkerStandIn.PROXY_PORT);
        mApp = RuntimeEnvironment.getApplication();
        // Registered before MainActivity starts, so the contacts screen queries these rows.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        mMain = MainScreen.start(mApp, new Intent()).get();
    }

    @After
    public void tearDown() throws Exception {
        mNavKit.stop();
    }

    @Test
    public void grantingThePermissionListsTheContactsAndAFoundAddressShowsInTheContactsBalloon() {
        openContacts();
        assertTrue(current() instanceof ContactsPermissionRequestFragment);
        // Opening the screen without the permission makes the activity request it; the test
        // answers by feeding the recorded request code and permissions back into
        // onRequestPermissionsResult.
        final ShadowActivity.PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[0]);

        // Both contact permissions are granted before the result arrives, so the fragment that
        // follows can read the provider.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        mMain.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        MainScreen.idle();
        assertTrue(current() instanceof ContactsFragment);

        final ListView list = (ListView) mMain.findViewById(R.id.lv_contacts);
        // The rows come from the provider, so the count is awaited rather than asserted at once.
        MainScreen.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Anna", name(list, 0));
        assertEquals("Bob", name(list, 1));
        assertEquals("carl", name(list, 2));
        // Anna has no postal row and carl has two; each case shows a fixed text in place of an
        // address.
        assertEquals(mApp.getString(R.string.tt_mobile_contact_no_address), address(list, 0));
        assertEquals(mApp.getString(R.string.tt_mobile_contact_multiple_addresses), address(list, 2));

        // Position 2 is carl, and the id passed is 1, carl's contact id.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 1);
        MainScreen.idle();
        assertTrue(current() instanceof ContactMultipleFragment);
        assertEquals("carl", ((TextView) mMain.findViewById(R.id.tv_actionbar_title)).getText().toString());
        final ListView addresses = (ListView) mMain.findViewById(R.id.lv_contact_multiple_addresses);
        assertEquals(2, addresses.getAdapter().getCount());
        // The second address row holds the work address, and the failure message shows what the
        // row holds.
        assertTrue(address(addresses, 1), address(addresses, 1).contains("Coolsingel 40"));

        // Picking the first address, the home one, lets the worker find it, so the map opens with
        // the contact's marker.
        addresses.performItemClick(addresses.getAdapter().getView(0, null, addresses), 0, 0);
        MainScreen.idle();
        // contactBalloon returns null until both the map view and its contact marker exist, so
        // they are awaited together.
        MainScreen.waitFor(() -> current() instanceof MapFragment && contactBalloon() != null);
        final TextView street = (TextView) contactBalloon().findViewById(R.id.tv_map_selected_point_address_line1);
        assertEquals(View.VISIBLE, street.getVisibility());
        assertTrue(street.getText().toString(), street.getText().toString().startsWith("Damrak 1"));
    }

    @Test
    public void refusingThePermissionKeepsTheRequestScreenWithItsSettingsButton() {
        openContacts();
        final ShadowActivity.PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
        // With both permissions denied, the request screen stays, and its button opens this app's
        // details page in the system settings, addressed by a package: URI.
        mMain.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        MainScreen.idle();
        assertTrue(current() instanceof ContactsPermissionRequestFragment);
        mMain.findViewById(R.id.btn_contacts_permission_request).performClick();
        final Intent settings = shadowOf(mMain).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());
    }

    @Test
    public void aContactWhoseAddressIsNotFoundOffersToSearchIt() {
        // Granting before opening means the drawer click leads to the list, not to the request
        // screen.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        openContacts();
        final ListView list = (ListView) mMain.findViewById(R.id.lv_contacts);
        MainScreen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Position 1 is Bob, contact id 3, whose one address the worker cannot find; an indicator
        // fragment shows first, then the wrong-address screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 3);
        MainScreen.idle();
        assertTrue(current() instanceof NKWRequestIndicatorFragment);
        MainScreen.waitFor(() -> current() instanceof ContactWrongAddressFragment);

        mMain.findViewById(R.id.btn_contact_wrong_search).performClick();
        MainScreen.idle();
        assertTrue(current() instanceof SearchResultsFragment);
        // The search box starts with the contact's street.
        assertTrue(((TextView) mMain.findViewById(R.id.et_search_box)).getText().toString().startsWith("Nergensstraat 99"));
    }

    /**
     * The contacts entry must sit at drawer index 4; if the drawer's order changes, the title
     * check fails before the click.
     */
    private void openContacts() {
        mMain.findViewById(R.id.iv_actionbar_icon).performClick();
        final ListView drawer = (ListView) mMain.findViewById(R.id.lv_drawer);
        final int contacts = 4;
        assertEquals(mApp.getString(R.string.tt_mobile_menu_contacts), drawer.getAdapter().getItem(contacts).toString());
        drawer.performItemClick(drawer.getAdapter().getView(contacts, null, drawer), contacts, contacts);
        MainScreen.idle();
    }

    /** The balloon of the contact's marker on the map, or null. */
    private View contactBalloon() {
        // The map is taken as the placeholder's first child. A missing placeholder, a missing map
        // or an absent contact marker each give null, which lets the caller poll.
        final ViewGroup holder = (ViewGroup) mMain.findViewById(R.id.vg_traffic_viewer_placeholder);
        final ONATTMapView map = holder == null ? null : (ONATTMapView) holder.getChildAt(0);
        return map == null || !map.getMarker(MarkerType.CONTACT).isPresent() ? null : map.getMarker(MarkerType.CONTACT).get().getView();
    }

    private Fragment current() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Each call builds a fresh row view for the position and reads its name; address does the same
     * for the address text.
     */
    private static String name(final ListView list, final int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_contact_name)).getText().toString();
    }

    private static String address(final ListView list, final int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_contact_address)).getText().toString();
    }
}
