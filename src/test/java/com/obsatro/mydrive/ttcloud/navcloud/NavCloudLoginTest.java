/*
 * Exercises NavCloudHelper's login and session creation against one NavCloudStandIn, started
 * through StandInHost and shared by every test in the class. Each test adds its own user and logs
 * in through NavCloudServerAuthenticator to get an OAuth object. It hands that object to
 * startNavCloudSessionCreation, then waits with StandInHost.await until the helper reports being
 * logged in. NavCloudHelper keeps a static instance, which closeNavCloud closes and clears after
 * each test so session state does not carry over.
 */
package com.obsatro.mydrive.ttcloud.navcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator;
import com.obsatro.mydrive.authentication.businessLogic.StringSerializer;
import com.obsatro.navcloud.StandInHost;
import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.domain.OAuth;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.navcloud.NavCloudStandIn;

/** IAM log in and token refresh, session creation with privacy consent, through NavCloudHelper. */
@RunWith(RobolectricTestRunner.class)
public class NavCloudLoginTest {
    /**
     * Shared by all tests, so each test adds a user with a different name.
     */
    private static NavCloudStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInHost.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @After
    public void closeNavCloud() {
        if (NavCloudHelper.sInstance != null) {
            NavCloudHelper.sInstance.navCloudClose();
            NavCloudHelper.sInstance = null;
        }
    }

    static OAuth logIn(String username, String password) throws Exception {
        // The authenticator returns the credentials as a serialized string, and StringSerializer
        // turns it back into the OAuth object.
        return (OAuth) StringSerializer.fromString(NavCloudServerAuthenticator.login(username, password));
    }

    static NavCloudSession session(NavCloudHelper helper) {
        // The current session is read as the sticky NavCloudSession event on the client's event
        // bus.
        return helper.getNavCloud().getEventBus().getStickyEvent(NavCloudSession.class);
    }

    @Test
    public void logsInAndCreatesASecureSessionAfterConsent() throws Exception {
        String userId = standIn.addUser("ann@example.com", "s3cret");
        Application app = StandInHost.appOnline();
        final NavCloudHelper helper = NavCloudHelper.getInstance(app);

        OAuth oauth = logIn("ann@example.com", "s3cret");
        assertEquals(userId, oauth.getPrincipalIdentifier());
        helper.startNavCloudSessionCreation(oauth);
        // Session creation finishes in the background, so the test polls the helper's flag instead
        // of asserting right away.
        StandInHost.await("logged in", () -> helper.isLoggedIn());

        // A successful session also stores the user name in the default shared preferences under
        // PREF_NC_USERNAME.
        assertEquals("ann@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString(NavCloudHelper.PREF_NC_USERNAME, null));
        NavCloudSession session = session(helper);
        assertTrue(session.isSecure());
        // A MAC-signed request whose framed answer the session decodes.
        assertTrue(session.getFavorites().getElements().isEmpty());
    }

    @Test(expected = CredentialException.class)
    public void wrongPasswordIsRejected() throws Exception {
        standIn.addUser("bob@example.com", "right");
        logIn("bob@example.com", "wrong");
    }

    @Test
    public void expiredAccessTokenIsRefreshedWhenTheSessionIsCreated() throws Exception {
        standIn.addUser("cat@example.com", "pw");
        final NavCloudHelper helper = NavCloudHelper.getInstance(StandInHost.appOnline());
        OAuth oauth = logIn("cat@example.com", "pw");
        // Tokens are expired between login and session creation, so the credentials the session
        // ends with must differ from the ones passed in: the same principal, but a new token
        // identifier and a new refresh token.
        standIn.expireAccessTokens();

        helper.startNavCloudSessionCreation(oauth);
        StandInHost.await("logged in", () -> helper.isLoggedIn());

        OAuth refreshed = session(helper).getCredentials();
        assertEquals(oauth.getPrincipalIdentifier(), refreshed.getPrincipalIdentifier());
        assertNotEquals(oauth.getToken().getIdentifier(), refreshed.getToken().getIdentifier());
        assertNotEquals(oauth.getToken().getRefreshToken(), refreshed.getToken().getRefreshToken());
    }

    @Test
    public void newPrivacyAgreementIsConsentedToAgain() throws Exception {
        standIn.addUser("dan@example.com", "pw");
        final NavCloudHelper helper = NavCloudHelper.getInstance(StandInHost.appOnline());
        helper.startNavCloudSessionCreation(logIn("dan@example.com", "pw"));
        StandInHost.await("first session", () -> helper.isLoggedIn());
        final NavCloudSession first = session(helper);

        // The stored consent no longer matches: the server answers 409, NavCloud fetches the new agreement.
        standIn.publishNewAgreement();
        // The logged-in flag is reset by hand so the await below waits for the new session. The
        // identity check against first shows that a different session object was posted.
        helper.setIsLoggedIn(false);
        helper.startNavCloudSessionCreation(logIn("dan@example.com", "pw"));
        StandInHost.await("session after new consent", () -> helper.isLoggedIn() && session(helper) != first);
    }
}
