/*
 * Drives logging out, logging in and creating an account from MainActivity against a
 * TTServicesStandIn server started before each test. Its account listener adds each new account to
 * MainScreen.sNavCloud, so both services hold the same users. Screens are placed with
 * replaceFragment and text is typed into the fields. Each outcome is awaited: either an error
 * dialog's message, or NavCloudHelper reporting a login with the map in the content frame.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.authentication.LoginActivityTest;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.createaccount.CreateAccountFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LoginFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LogoutFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices.TTServicesFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices.TTServicesTTCloudItem;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ttservices.TTServicesStandIn;

/**
 * The Login &amp; Association screens in the main screen: log out from the TT services list, log in (a wrong
 * password, then the right one) and create an account (an e-mail already taken, then a new one), each reaching
 * NavCloud as well as the TT services (stand-ins sharing one account directory).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class LoginAssociationScreensTest {
    private Application mApp;
    private MainActivity mMain;
    /**
     * The controller is kept beside the activity so a test can pause and resume it.
     */
    private ActivityController<MainActivity> mController;
    private NavCloudHelper mHelper;
    private TTServicesStandIn mTTServices;

    @ClassRule
    public static final ExternalResource CLOUD = MainScreen.cloud();
    @Rule
    public final ExternalResource mScreen = MainScreen.screen();

    @Before
    public void setUp() throws Exception {
        // The server's start is passed as a lambda to LoginActivityTest.startWhenFree, on the
        // fixed TTServicesStandIn.PORT.
        mTTServices = LoginActivityTest.startWhenFree(() -> TTServicesStandIn.start(TTServicesStandIn.PORT));
        // Each account the server creates goes on to MainScreen.sNavCloud.addUser, so a new
        // account can log in to both services.
        mTTServices.setAccountListener(MainScreen.sNavCloud::addUser);
        mApp = RuntimeEnvironment.getApplication();
        mController = MainScreen.start(mApp, new Intent());
        mMain = mController.get();
        mHelper = NavCloudHelper.getInstance(mApp);
        // the TT services host, as the account's sign-in leaves it
        LoginAndAssociation.getSyncInstance(mApp, null).getBackEndSession()
                .setBackEndHost(TTServicesServerAuthenticator.getHost(mApp));
    }

    @After
    public void tearDown() {
        mTTServices.stop();
    }

    @Test
    public void logOutFromTheServicesListThenLogInAgain() {
        // The services list is placed directly, and only the item that is a TTServicesTTCloudItem
        // is clicked, which opens the logout screen.
        mMain.replaceFragment(new TTServicesFragment());
        MainScreen.idle();
        final ListView services = (ListView) mMain.findViewById(R.id.services_list);
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (services.getAdapter().getItem(i) instanceof TTServicesTTCloudItem) {
                services.performItemClick(services.getAdapter().getView(i, null, services), i, i);
            }
        }
        MainScreen.idle();
        assertTrue(current() instanceof LogoutFragment);
        mMain.findViewById(R.id.btn_nc_logout).performClick();
        // The helper's login state is awaited rather than asserted at once.
        MainScreen.waitFor(() -> !mHelper.isLoggedIn());
        // the account's sign-in screen covers the main screen and goes: the logout screen has closed itself
        mController.pause().resume();
        MainScreen.idle();

        // The same account and password are put into both services by hand.
        mTTServices.addAccount("dee@example.com", "secret1");
        MainScreen.sNavCloud.addUser("dee@example.com", "secret1");
        mMain.replaceFragment(new LoginFragment());
        MainScreen.idle();
        enter(R.id.et_login_email, "dee@example.com");
        // A wrong password must bring the error8 message in an alert dialog and leave the helper
        // logged out.
        enter(R.id.et_login_password, "wrong12");
        mMain.findViewById(R.id.btn_login_login).performClick();
        MainScreen.waitFor(() -> shownError().equals(mApp.getString(R.string.tt_mobile_error8)));
        assertFalse(mHelper.isLoggedIn());

        enter(R.id.et_login_password, "secret1");
        mMain.findViewById(R.id.btn_login_login).performClick();
        // Success means both a login and the map in the content frame.
        MainScreen.waitFor(() -> mHelper.isLoggedIn() && current() instanceof MapFragment);
    }

    @Test
    public void createAnAccountWhoseEmailIsNotYetTaken() {
        mHelper.logout();
        // The address is taken in the TT services only, and the create attempt with it must fail
        // with error7.
        mTTServices.addAccount("taken@example.com", "secret1");
        mMain.replaceFragment(new LoginFragment());
        MainScreen.idle();
        mMain.findViewById(R.id.btn_login_create).performClick();
        MainScreen.idle();
        assertTrue(current() instanceof CreateAccountFragment);

        enter(R.id.et_create_account_email, "taken@example.com");
        enter(R.id.et_create_account_password, "secret1");
        mMain.findViewById(R.id.btn_create_account).performClick();
        MainScreen.waitFor(() -> shownError().equals(mApp.getString(R.string.tt_mobile_error7)));

        enter(R.id.et_create_account_email, "new@example.com");
        // Only the e-mail changes; the password typed before stays in its field.
        mMain.findViewById(R.id.btn_create_account).performClick();
        MainScreen.waitFor(() -> mHelper.isLoggedIn() && current() instanceof MapFragment);
        // The new account must exist on the server, and its address must be stored under the
        // NavCloud user name preference.
        assertTrue(mTTServices.hasAccount("new@example.com"));
        assertEquals("new@example.com", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(NavCloudHelper.PREF_NC_USERNAME, null));
    }

    private void enter(final int id, final String text) {
        ((EditText) mMain.findViewById(id)).setText(text);
    }

    /** The message of the dialog the screen shows last. */
    private String shownError() {
        // ShadowAlertDialog keeps the latest alert dialog shown. Without one, the empty string
        // comes back, so the waiting conditions can compare with equals without a null check.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private Fragment current() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
