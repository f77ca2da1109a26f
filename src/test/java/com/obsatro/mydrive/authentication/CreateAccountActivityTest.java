/*
 * Drives CreateAccountActivity under Robolectric against a local services server. The test types
 * the password and picks the country, and the state where the country has states, by running each
 * selection screen and handing its result back; then it presses the create button. A success
 * finishes the activity with the account name and stores the residence at the server. A taken
 * email or a forced server status instead shows an error dialog and keeps the form on screen. Each
 * test starts a new server and activity, and ends by clearing AuthenticatorManager's
 * create-account cache before stopping the server.
 */
package com.obsatro.mydrive.authentication;

import static com.obsatro.mydrive.authentication.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.gui.activities.CountrySelectionActivity;
import com.obsatro.mydrive.authentication.gui.activities.CreateAccountActivity;
import com.obsatro.mydrive.authentication.gui.activities.StateSelectionActivity;
import com.obsatro.mydrive.authentication.network.model.CreateAccount;
import com.obsatro.mydrive.tomtomservices.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ttservices.TTServicesStandIn;

/** Creating an account, with country and state selection, posted as JSON to the TT services. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {
    private TTServicesStandIn mTTServices;
    private CreateAccountActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // A new server on the fixed PORT for each test, stopped in tearDown.
        mTTServices = LoginActivityTest.startWhenFree(() -> TTServicesStandIn.start(TTServicesStandIn.PORT));
        // The email goes in as the account name extra and is expected back in the result intent.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class)
                .putExtra("account name", "ann@example.com")
                .putExtra("account type", "com.obsatro.mydrive");
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked.
        mActivity = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        AuthenticatorManager.invalidateCreateAccountCache();
        mTTServices.stop();
    }

    @Test
    public void createsAnAccountInTheSelectedCountryAndState() {
        ((EditText) mActivity.findViewById(R.id.et_create_account_password)).setText("secret1");
        // United States has states: the state row appears, and the create button stays disabled
        // until a state is chosen.
        select(R.id.incl_create_account_country, CountrySelectionActivity.class, "United States");
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.incl_create_account_state).getVisibility());
        assertFalse(mActivity.findViewById(R.id.btn_create_account).isEnabled());
        select(R.id.incl_create_account_state, StateSelectionActivity.class, "Ohio");
        assertEquals("Ohio", ((TextView) mActivity.findViewById(R.id.incl_create_account_state)
                .findViewById(R.id.tv_item)).getText().toString());

        mActivity.findViewById(R.id.btn_create_account).performClick();
        // Success finishes the activity; waitFor polls until it is finishing.
        waitFor(() -> mActivity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals("ann@example.com", shadowOf(mActivity).getResultIntent().getStringExtra("account name"));
        // The server stores the residence as the country code and the state, joined by a slash.
        assertEquals("US/Ohio", mTTServices.getResidence("ann@example.com"));
        // the account's web locale is the whole locale, the country is its second half
        final String posted = new Gson().toJson(new CreateAccount("ann@example.com", "secret1", "en_US", "US", "Ohio", false));
        // The JSON here is built from the model itself, so this checks the field names Gson gives
        // CreateAccount: en_US is passed whole as the locale, and US as the country.
        assertTrue(posted, posted.contains("\"webLocale\":\"en_US\"") && posted.contains("\"countryISO2\":\"US\""));
    }

    @Test
    public void countryWithoutStatesNeedsNoState() {
        ((EditText) mActivity.findViewById(R.id.et_create_account_password)).setText("secret1");
        // The Netherlands has no states, so the password and country alone enable the button.
        select(R.id.incl_create_account_country, CountrySelectionActivity.class, "Netherlands");
        assertEquals(View.GONE, mActivity.findViewById(R.id.incl_create_account_state).getVisibility());
        assertTrue(mActivity.findViewById(R.id.btn_create_account).isEnabled());
    }

    @Test
    public void takenEmailShowsItIsTaken() {
        // With the email already registered, the server refuses the account.
        mTTServices.addAccount("ann@example.com", "other12");
        fillAndCreate();
        assertDialog(R.string.tt_mobile_error7);
    }

    @Test
    public void serverErrorShowsTheServerError() {
        // Every request is answered with status 500.
        mTTServices.setForcedStatus(500);
        fillAndCreate();
        assertDialog(R.string.tt_mobile_error2);
    }

    /**
     * Fills the form with a stateless country and presses create, then checks the failure path: a
     * dialog appears, the activity stays open and the entry form shows again.
     */
    private void fillAndCreate() {
        ((EditText) mActivity.findViewById(R.id.et_create_account_password)).setText("secret1");
        select(R.id.incl_create_account_country, CountrySelectionActivity.class, "Netherlands");
        mActivity.findViewById(R.id.btn_create_account).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(mActivity.isFinishing());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.vg_create_account_entry).getVisibility());
    }

    /** Opens the selection screen from the given row, taps the item and hands its result back. */
    private void select(final int row, final Class<? extends Activity> screen, final String item) {
        mActivity.findViewById(row).performClick();
        // The click must start the given selection screen for a result; that intent is reused to
        // build the screen.
        final Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        final Activity selection = Robolectric.buildActivity(screen, started).setup().get();
        final ListView list = selection.findViewById(R.id.lv_selection);
        // Each row is built afresh from the adapter and compared by its tv_item text, so the item
        // must be in the list.
        int position = 0;
        while (!item.equals(((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.tv_item)).getText().toString())) {
            position++;
        }
        // The item's position doubles as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The selection screen finishes itself with its result.
        assertTrue(selection.isFinishing());
        // The selection's result code and intent are delivered to the activity as the answer to
        // the request it started.
        shadowOf(mActivity).receiveResult(started, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());
    }

    /**
     * Compares the latest dialog's message with the string resource's text, so the test follows
     * the app's wording.
     */
    private static void assertDialog(final int message) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                shadowOf(dialog).getMessage().toString());
    }
}
