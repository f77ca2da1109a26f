package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudAuthorizationException;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudPrivacyConsentException;
import com.obsatro.navcloud.client.StubAuthenticatedSession;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.sylevia.commons.logging.Logger;

/**
 * Replaces the default SessionManager.SessionFactory with a stubbed version that provides
 * a static privacy agreement and account sessions to allow you to test your app's NavCloud
 * integration without network access.
 *
 * This class simply needs to be instantiated and passed to the NavCloud.setSessionFactory method.
 *
 * The restrictions are:
 * - The username needs to end with "stubcorp.example" if you wish to be successful creating
 *   a session;
 * - The consent digest must equal the tag of the stub's privacy agreement.
 * A previous session for the same user and link identifier is closed when a new one is created.
 */
public class StubSessionFactory extends SessionManager.SessionFactory {
    public static final String PRIVACY_CONTENT = "This is a stubbed privacy agreement";

    private final PrivacyAgreement privacyAgreement =
            new PrivacyAgreement("test_tag", PRIVACY_CONTENT);
    private final Map<String, StubAuthenticatedSession> sessions =
            new ConcurrentHashMap<String, StubAuthenticatedSession>();

    private static final String LINK_IDENTIFIER = "c6b83c0a-STUB-ONA-TEST";

    public static void stub(NavCloud navCloud) {
        navCloud.setSessionFactory(new StubSessionFactory());
    }

    @Override
    public AuthenticatedSession createSession(NavCloudClient client, OAuth credentials,
                                              String sessionDescription, String linkIdentifier,
                                              Consent consent, DeviceInfo deviceInfo) {
        Logger.d("You are logged as " + credentials.getUsername() + " user identifier "
            + credentials.getUserIdentifier() + " user provider " + credentials.getProviderIdentifier());
        if (!credentials.getUsername().endsWith("stubcorp.example")) {
            throw new NavCloudAuthorizationException("Stubbed error for invalid credentials.");
        } else if (!consent.getDigest().equals(privacyAgreement.getTag())) {
            throw new NavCloudPrivacyConsentException();
        } else {
            // One session per user and link, for example user identifier "42" with link "abc"
            // gives key "42-abc".
            String sessionKey = credentials.getUserIdentifier() + "-" + linkIdentifier;
            StubAuthenticatedSession newSession =
                    new StubAuthenticatedSession(credentials, linkIdentifier);
            // put returns the replaced session atomically, so each replaced session is closed
            // exactly once.
            StubAuthenticatedSession oldSession = sessions.put(sessionKey, newSession);
            if (oldSession != null) {
                oldSession.close();
            }
            return newSession;
        }
    }

    @Override
    public PrivacyAgreement getPrivacyAgreement(NavCloudClient client, String selector) {
        // The selector is ignored; every caller gets the same agreement.
        return privacyAgreement;
    }
}
