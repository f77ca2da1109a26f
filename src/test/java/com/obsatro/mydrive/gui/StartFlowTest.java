/*
 * Runs the first-start flow: the privacy agreement screen, then sign-in through the app's account
 * authenticator, then MainActivity signing in to NavCloud. setUp initialises Once, starts the
 * services server and the cloud, and registers one account. tearDown stops both and finishes any
 * screen MainScreen started. Before the agreement screen is built, signInAsTheSystemWould stores
 * the account and its two tokens in AccountManager, where the agreement step can authenticate with
 * them.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.AuthenticatorService;
import com.obsatro.mydrive.authentication.MyDriveEncryption;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.activities.PrivacyAgreementActivity;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.StandInHost;
import com.obsatro.navcloud.client.NavCloudSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jonathanfinerty.once.Once;
import standin.ttservices.TTServicesStandIn;

/**
 * The privacy agreement, then the TT services authentication through the account the system holds, then the
 * main screen with the map at home (StartFlowController).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class StartFlowTest {
    private TTServicesStandIn mTTServices;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Once must be initialised with the application before its checks are used.
        Once.initialise(mApp);
        mTTServices = TTServicesStandIn.start(TTServicesStandIn.PORT);
        MainScreen.startCloud();
        mTTServices.addAccount("ann@example.com", "secret1");
    }

    @After
    public void tearDown() throws Exception {
        if (mTTServices != null) {
            mTTServices.stop();
        }
        MainScreen.finish(mApp);
        MainScreen.stopCloud();
    }

    @Test
    public void agreeingAuthenticatesAndOpensTheMainScreen() throws Exception {
        // one account serves the TT services and NavCloud
        MainScreen.sNavCloud.addUser("ann@example.com", "secret1");
        // The same user and password exist on both servers, so each token type can be issued for
        // one account.
        signInAsTheSystemWould("ann@example.com", "secret1");
        final PrivacyAgreementActivity agreement = Robolectric.buildActivity(PrivacyAgreementActivity.class).setup().get();

        // Agreeing stores pref_privacy_agreement_state and swaps the button for the sign-in
        // progress group. The activity finishes once authentication completes, which waitFor polls
        // for.
        agreement.findViewById(R.id.btn_privacy_agreement_agree).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("pref_privacy_agreement_state", false));
        assertEquals(View.VISIBLE, agreement.findViewById(R.id.vg_login_in_progress_group).getVisibility());
        assertFalse(agreement.findViewById(R.id.btn_privacy_agreement_agree).isShown());
        MainScreen.waitFor(agreement::isFinishing);
        final Intent next = shadowOf(agreement).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // the main screen signs in to the user's cloud, the source of its favourites and the car's position
        MainScreen.bindIdxService(mApp);
        // IdxService is bound first so the main screen's bind call finds it. The activity is built
        // from the agreement's own intent rather than through MainScreen.start, which would sign
        // in a user of its own.
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragment);
        final NavCloudHelper helper = NavCloudHelper.getInstance(StandInHost.appOnline());
        MainScreen.waitFor(helper::isLoggedIn);
        // The sticky NavCloudSession names the user, so this checks that the account held by the
        // system was used.
        assertEquals("ann@example.com", helper.getNavCloud().getEventBus().getStickyEvent(NavCloudSession.class).getUsername());
        // MainScreen.finish only ends the activity it started itself, so this one is ended here.
        main.pause().stop().destroy();
    }

    @Test
    public void moreInformationOpensTheTermsInABrowserWithoutCustomTabs() {
        final PrivacyAgreementActivity agreement = Robolectric.buildActivity(PrivacyAgreementActivity.class).setup().get();
        agreement.findViewById(R.id.tv_privacy_more_information).performClick();
        final Intent link = shadowOf(agreement).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8080/legal/en_GB/terms.html", link.getDataString());
        // Following the link must leave the agreement unaccepted.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("pref_privacy_agreement_state", false));
    }

    /** Plays the system: stores the account and the TT services and NavCloud tokens its authenticator hands out. */
    private void signInAsTheSystemWould(final String user, final String password) throws Exception {
        // The permission is granted before AccountManager is used to add the account and set its
        // tokens.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Binds AuthenticatorService with the authenticator intent action, as the system does, and
        // wraps the binder as the AIDL interface so getAuthToken can be called directly.
        final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        final Account account = new Account(user, mApp.getString(R.string.ACCOUNT_MANAGER_TYPE));
        final AccountManager accountManager = AccountManager.get(mApp);
        accountManager.addAccountExplicitly(account, MyDriveEncryption.getEncryptedPassword(mApp, password), null);
        // Fetches one token per type in turn. The response may come back later, so a one-element
        // array holds it and waitFor polls until it is set. An error stores an empty Bundle, so
        // getString returns null and null is passed to setAuthToken.
        for (final String tokenType : new String[] {"TTServices", "NavCloud"}) {
            final Bundle[] result = new Bundle[1];
            authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(final Bundle value) {
                    result[0] = value;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    result[0] = new Bundle();
                }
            }, account, tokenType, new Bundle());
            MainScreen.waitFor(() -> result[0] != null);
            accountManager.setAuthToken(account, tokenType, result[0].getString(AccountManager.KEY_AUTHTOKEN));
        }
    }
}
