/*
 * Plays the system AccountManager against AuthenticatorService to test login, stored-account token
 * requests, and the login screen's own checks. setUp binds the service and wraps its binder as an
 * IAccountAuthenticator. Tests then call addAccount or getAuthToken with a Response that stores
 * the answer bundle. Login tests start the LoginActivity from the intent in that bundle and wait
 * for it to finish or show a dialog. Accounts are checked through AccountManager, and issued
 * sessions are checked against TTServicesStandIn. startWhenFree and waitFor are public statics
 * that CreateAccountActivityTest also uses.
 */
package com.obsatro.mydrive.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.obsatro.mydrive.authentication.businessLogic.StringSerializer;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.mydrive.authentication.gui.activities.LoginActivity;
import com.obsatro.mydrive.tomtomservices.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import jonathanfinerty.once.Once;
import standin.navcloud.NavCloudStandIn;
import standin.ttservices.TTServicesStandIn;

/**
 * Logging in through the Android account flow. The test plays the system's AccountManager: it binds
 * AuthenticatorService, asks the authenticator to add an account, starts the login screen it hands back and
 * later asks it for tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String TYPE = "com.obsatro.mydrive";

    private TTServicesStandIn mTTServices;
    private NavCloudStandIn mNavCloud;
    private Application mApp;
    /**
     * A local binder wrapped by Stub.asInterface, so calls on it run the authenticator directly on
     * the test thread.
     */
    private IAccountAuthenticator mAuthenticator;

    @Before
    public void setUp() throws Exception {
        mTTServices = startWhenFree(() -> TTServicesStandIn.start(TTServicesStandIn.PORT));
        mApp = RuntimeEnvironment.getApplication();
        // Initialises the Once library with the application before any activity is built.
        Once.initialise(mApp);
        // Granted up front so that AccountManager calls from the test and the authenticator are
        // not refused.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        mAuthenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    @After
    public void tearDown() {
        mTTServices.stop();
        // Only some tests start NavCloud, so the field can still be null here.
        if (mNavCloud != null) {
            mNavCloud.stop();
        }
    }

    @Test
    public void logsInThroughTheAuthenticatorAndGetsTheTTServicesCookies() throws Exception {
        mNavCloud = startWhenFree(() -> NavCloudStandIn.start(8721));
        mNavCloud.addUser("ann@example.com", "secret1");
        mTTServices.addAccount("ann@example.com", "secret1");

        final Response added = new Response();
        // Asks for the TT services token type; the answer carries the login intent under
        // KEY_INTENT.
        mAuthenticator.addAccount(added, TYPE, "TTServices", null, new Bundle());
        final Intent login = added.mResult.getParcelable(AccountManager.KEY_INTENT);
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        enter(activity, "ann@example.com", "secret1");
        activity.findViewById(R.id.btn_login_login).performClick();
        // Login makes network calls off the main thread, so the test polls until the activity
        // finishes.
        waitFor(() -> activity.isFinishing());

        // The same Response receives a second answer once login succeeds, which replaces the
        // bundle that held the intent.
        assertEquals("ann@example.com", added.mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        final AccountManager accountManager = AccountManager.get(mApp);
        final Account account = accountManager.getAccountsByType(TYPE)[0];
        assertEquals("ann@example.com", account.name);
        // The stored password must differ from the typed one, since accounts keep it encrypted.
        assertFalse("secret1".equals(accountManager.getPassword(account)));
        // A NavCloud token is cached on the account by the login itself, without a separate
        // getAuthToken call.
        assertNotNull(accountManager.peekAuthToken(account, "NavCloud"));

        final Response token = new Response();
        mAuthenticator.getAuthToken(token, account, "TTServices", new Bundle());
        assertNull(token.mResult.getString(AccountManager.KEY_PASSWORD));
        final List<HttpCookie> cookies = TTServicesServerAuthenticator.getHttpCookiesFromStrings(
                (ArrayList<String>) StringSerializer.fromString(token.mResult.getString(AccountManager.KEY_AUTHTOKEN)));
        // The first cookie's value is the session id, which the server must map back to the
        // logged-in user.
        assertEquals("ann@example.com", mTTServices.getSessionUser(cookies.get(0).getValue()));
    }

    @Test
    public void wrongPasswordShowsTheCredentialsError() throws Exception {
        mNavCloud = startWhenFree(() -> NavCloudStandIn.start(8721));
        mNavCloud.addUser("ann@example.com", "secret1");
        final ActivityController<LoginActivity> controller = startLogin();
        enter(controller.get(), "ann@example.com", "wrong12");
        controller.get().findViewById(R.id.btn_login_login).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertDialog(R.string.tt_mobile_error8);
        assertFalse(controller.get().isFinishing());
        // A failed login must add no account.
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(TYPE).length);
    }

    @Test
    public void emptyPasswordKeepsLoginDisabled() {
        final LoginActivity activity = startLogin().get();
        enter(activity, "ann@example.com", "");
        assertFalse(activity.findViewById(R.id.btn_login_login).isEnabled());
        enter(activity, "ann@example.com", "secret1");
        assertTrue(activity.findViewById(R.id.btn_login_login).isEnabled());
    }

    @Test
    public void forgotPasswordAndPrivacyOpenTheirLinks() {
        final LoginActivity activity = startLogin().get();
        activity.findViewById(R.id.tv_forgot_password).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.obsatro.com/en_GB/forgot-password/", link.getDataString());

        activity.findViewById(R.id.tv_your_information).performClick();
        link = shadowOf(activity).getNextStartedActivity();
        assertEquals(mApp.getString(R.string.tt_mobile_info_and_privacy_link), link.getDataString());
    }

    @Test
    public void storedPasswordNoLongerValidIsAnInvalidCredentialsError() throws Exception {
        // The TT services server has no account for this user, so the stored password is refused;
        // the bundle carries ERROR_ID 2 and no token.
        final Bundle token = getTTServicesTokenOfStoredAccount();
        assertEquals(2, token.getInt("ERROR_ID"));
        assertNull(token.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void serverErrorIsAServerError() throws Exception {
        mTTServices.addAccount("ann@example.com", "secret1");
        mTTServices.setForcedStatus(500);
        // With status 500 forced, the same request yields ERROR_ID 3 instead, which tells server
        // errors apart from refused credentials.
        assertEquals(3, getTTServicesTokenOfStoredAccount().getInt("ERROR_ID"));
    }

    /** An account stored earlier (password encrypted) asks the authenticator for its TT services token. */
    private Bundle getTTServicesTokenOfStoredAccount() throws Exception {
        final Account account = new Account("ann@example.com", TYPE);
        // The password is stored encrypted through MyDriveEncryption, the form the authenticator
        // reads back when it asks the server for a token.
        AccountManager.get(mApp).addAccountExplicitly(account,
                MyDriveEncryption.getEncryptedPassword(mApp, "secret1"), null);
        final Response token = new Response();
        mAuthenticator.getAuthToken(token, account, "TTServices", new Bundle());
        return token.mResult;
    }

    private ActivityController<LoginActivity> startLogin() {
        try {
            final Response added = new Response();
            // The NavCloud token type is enough to get a login intent when no TT services account
            // is set up.
            mAuthenticator.addAccount(added, TYPE, "NavCloud", null, new Bundle());
            return Robolectric.buildActivity(LoginActivity.class,
                    (Intent) added.mResult.getParcelable(AccountManager.KEY_INTENT)).setup();
        } catch (final Exception e) {
            // addAccount throws a checked exception, so it is wrapped here to keep callers free of
            // throws clauses.
            throw new AssertionError(e);
        }
    }

    private static void enter(final LoginActivity activity, final String email, final String password) {
        ((EditText) activity.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
    }

    private static void assertDialog(final int message) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                shadowOf(dialog).getMessage().toString());
    }

    /** Starts a stand-in on its fixed port, waiting while another run still holds the port. */
    public static <T> T startWhenFree(final java.util.concurrent.Callable<T> start) throws Exception {
        // Gives up after 120 seconds; until then a BindException means the port is busy and the
        // start is retried every 500 ms.
        final long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return start.call();
            } catch (final java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    // Only BindException is retried; any other failure from start leaves at once.
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    public static void waitFor(final java.util.function.BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        // The condition is checked first, so an already true condition returns without idling the
        // looper.
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once 20 seconds have passed without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, such as UI updates from a finished
            // request.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep lets background threads make progress between polls.
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The system side of an authenticator call: receives its answer. */
    public static final class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Holds only the latest answer; each onResult or onError replaces it.
         */
        public Bundle mResult;

        @Override
        public void onResult(final Bundle result) {
            mResult = result;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(final int errorCode, final String errorMessage) {
            // Errors are also turned into a bundle, under SYSTEM_ERROR, so a test reading mResult
            // finds the code instead of null.
            mResult = new Bundle();
            mResult.putInt("SYSTEM_ERROR", errorCode);
        }
    }
}
