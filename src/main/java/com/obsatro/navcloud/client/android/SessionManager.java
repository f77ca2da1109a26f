/*
 * Restores a persisted session, resumes a pending login by fetching a privacy agreement, or asks
 * for credentials, and reports each outcome as an EventBus event, mostly sticky. Agreement
 * retrieval, session creation and renewal run as Runnables on the single-thread executor: creation
 * and renewal are queued in front, and retrieval at the back. OAuth credentials and their selector
 * stay persisted per user in a pending state until a session is created, then they are cleared.
 * Consent and the link identifier are also persisted per user. CreateSessionHelper tries to create
 * a session, falls back to a token refresh on an authorization failure, and reports through
 * postEvent, which also clears the pending-future reference.
 */
package com.obsatro.navcloud.client.android;

import android.os.Build;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.gson.JsonSyntaxException;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudAuthorizationException;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudConnectionException;
import com.obsatro.navcloud.client.NavCloudPrivacyConsentException;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.PersistenceHandler;
import com.obsatro.navcloud.client.android.util.MutableReference;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class handling session establishment and encapsulating class instances.
 * No one except this SessionManager should have access to a valid session.
 */
@ParametersAreNonnullByDefault
class SessionManager implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionManager.class);

    // Must use a reference here to be able to guard access to the pending reference itself
    @GuardedBy("itself")
    private final MutableReference<Future<?>> sessionPendingReference =
            new MutableReference<Future<?>>();
    /**
     * Refresh tokens that renewSession has already used for a refresh. A later renewal holding the
     * same token calls create() instead of refreshing again. The set is only cleared when a
     * refresh hits a ConnectException.
     */
    private final Set<String> refreshedTokens = new HashSet<>();

    /**
     * One NeedCredentials instance is posted sticky each time new credentials are needed. It also
     * supplies the NavCloudClient for every later call.
     */
    private final NeedCredentials needCredentials;
    private final SingleThreadWithDequeExecutor executor;
    private final EventBus eventBus;
    @Nullable
    private final AuthenticationManager authenticationManager;
    @Nullable
    private DeviceInfo deviceInfo;

    /**
     * Volatile, so executor runnables see a factory swapped in through setSessionFactory from
     * another thread.
     */
    private volatile SessionFactory sessionFactory;

    @GuardedBy("itself")
    private final PersistenceHandler persistenceHandler;
    /**
     * Set on restore and on successful creation, and cleared by logout and at the start of
     * createSession. It is read and written both on caller threads and on the executor thread
     * without a lock.
     */
    @Nullable
    private AuthenticatedSession currentSession;

    SessionManager(NavCloudClient client, EventBus eventBus,
                   PersistenceHandler persistenceHandler,
                   SingleThreadWithDequeExecutor executor,
                   @Nullable AuthenticationManager authenticationManager,
                   @Nullable DeviceInfo deviceInfo) {
        sessionFactory = new SessionFactory();
        this.eventBus = Preconditions.checkNotNull(eventBus);
        this.persistenceHandler = Preconditions.checkNotNull(persistenceHandler);
        this.executor = Preconditions.checkNotNull(executor);
        this.needCredentials = new NeedCredentials(Preconditions.checkNotNull(client));
        this.authenticationManager = authenticationManager;
        this.deviceInfo = deviceInfo;

        // Looks up the session persisted under the SESSION key; the first two branches below
        // handle the case where none exists.
        NavCloudSession existingSession =
                client.loadSession(
                        persistenceHandler,
                        SharedPreferencesPersistenceHandler.PersistenceKey.SESSION.toString());
        if (existingSession == null) {
            final OAuth credentials = loadPendingCredentials();
            // When pending credentials exist, the selector persisted with them is required. A null
            // selector makes checkNotNull throw, so the constructor fails.
            if (credentials == null) {
                // No OAuth object from previous login attempt; ask for credentials
                LOGGER.info("No session data stored, posting NeedCredentials");
                eventBus.postSticky(needCredentials);
            } else {
                // There was a previous login attempt that we should try to retrieve and reuse.
                String selector = Preconditions.checkNotNull(persistenceHandler.getPersistedKeyValue(
                        credentials.getUserIdentifier(),
                        SharedPreferencesPersistenceHandler.PersistenceKey.SELECTOR.toString()));
                LOGGER.info("Restoring session; retrieving agreement");
                // Only queued here, so NeedConsent (or NeedCredentials on failure) is posted after
                // the constructor returns.
                runPrivacyAgreementRetrieval(client, selector);
            }
        } else {
            // A session was persisted, and we'll pass that on (after this constructor is done this
            // session is ready for use)
            LOGGER.info("Restoring session; posting it on eventBus");
            // Assigned before posting, so listeners of the sticky session event already find it as
            // currentSession.
            currentSession = existingSession;
            eventBus.postSticky(existingSession);
        }
    }

    @Override
    public void close() {
    }

    /**
     * Pending credentials take priority; otherwise the current session's credentials are used. If
     * neither exists, the method only logs and returns. The consent is deleted and a fresh
     * agreement is requested, so the user must accept again.
     */
    public void renewConsent() {
        OAuth credentials = loadPendingCredentials();
        final boolean pending = credentials != null;
        if (!pending) {
            AuthenticatedSession session = currentSession;
            if (session == null) {
                LOGGER.warn("renewConsent called without pending credentials or active session");
                return;
            }
            credentials = session.getCredentials();
        }
        // Loaded before the consent is deleted at the step below, so its selector can still fill
        // in a missing persisted selector.
        Consent consent = loadConsent(credentials);
        String selector = persistenceHandler.getPersistedKeyValue(
                credentials.getUserIdentifier(),
                SharedPreferencesPersistenceHandler.PersistenceKey.SELECTOR.toString());
        // A persisted selector wins over the consent's. If both are missing, selector stays null
        // and is passed on as is.
        if (selector == null && consent != null) {
            selector = consent.getSelector();
        }
        if (!pending) {
            // NavCloud.createSession(Consent) takes the credentials back from the pending state
            savePendingCredentials(credentials, selector);
        }
        // While no consent is stored, renewSession logs out instead of refreshing.
        deleteConsentByOAuth(credentials);
        getConsent(selector);
    }

    /**
     * Queues agreement retrieval with the client held by needCredentials; the result arrives as a
     * sticky NeedConsent event.
     */
    public void getConsent(String selector) {
        NavCloudClient client = needCredentials.getClient();
        runPrivacyAgreementRetrieval(client, selector);
    }

    /**
     * The consent is checked on the caller thread; everything else runs on the executor. Queuing
     * in front lets this run before agreement retrievals waiting at the back.
     */
    public void createSession(final OAuth credentials, final Consent consent) {
        Preconditions.checkNotNull(consent);
        Runnable request = new Runnable() {
            @Override
            public void run() {
                String linkIdentifier = getLinkIdentifier(credentials);

                // Only the reference is dropped. The old session's persisted data and sticky event
                // stay until a successful create overwrites the SESSION key and posts the new
                // session.
                if (currentSession != null) {
                    LOGGER.warn("Previous session while creating a new one: {}", currentSession);
                    currentSession = null;
                }

                new CreateSessionHelper(credentials, linkIdentifier, consent, deviceInfo)
                        .create();
            }
        };
        executor.submitInFront(request);
    }

    /**
     * Credentials are chosen in this order: pending credentials, then the current session's, then
     * none. The request logs out when there is no AuthenticationManager, no credentials or refresh
     * token, or no stored consent.
     */
    public void renewSession() {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                OAuth credentials;
                OAuth pendingCredentials = loadPendingCredentials();
                if (pendingCredentials != null) {
                    credentials = pendingCredentials;
                } else if (currentSession != null) {
                    credentials = currentSession.getCredentials();
                } else {
                    credentials = null;
                }

                if (authenticationManager != null) {
                    if (credentials == null || credentials.getToken().getRefreshToken() == null) {
                        LOGGER.warn("Skipping refresh: OAuth object doesn't contain refresh token; "
                                + "logging out");
                        logout();
                    } else {
                        String refreshToken = credentials.getToken().getRefreshToken();
                        Consent consent = loadConsent(credentials);
                        if (consent != null) {
                            String linkIdentifier = getLinkIdentifier(credentials);

                            CreateSessionHelper createSessionHelper =
                                    new CreateSessionHelper(
                                            credentials, linkIdentifier, consent, deviceInfo);
                            // Example: the first renewal holding refresh token R adds R and
                            // refreshes. A second renewal still holding R calls create() with the
                            // existing token, which can still refresh if the server answers with
                            // an authorization failure.
                            boolean refreshTokenUsed = refreshedTokens.contains(refreshToken);
                            if (!refreshTokenUsed) {
                                refreshedTokens.add(refreshToken);
                                createSessionHelper.refreshTokenAndCreate();
                            } else {
                                LOGGER.info("Not renewing session, "
                                        + "refresh token is already used. So let's re-create the "
                                        + "session");
                                createSessionHelper.create();
                            }
                        } else {
                            LOGGER.warn(
                                    "Consent for the current session is not stored in the "
                                            + "persistence handler; logging out");
                            logout();
                        }
                    }
                } else {
                    LOGGER.warn("Skipping refresh: AuthenticationManager not provided; logging out");
                    logout();
                }
            }
        };
        executor.submitInFront(request);
    }

    /**
     * Reads under the last user id, not a given user. It returns null when nothing is stored, and
     * throws IllegalStateException after clearing a corrupt value.
     */
    public final OAuth loadPendingCredentials() {
        return loadPersistedObject(
                OAuth.class,
                persistenceHandler.getLastUserId(),
                SharedPreferencesPersistenceHandler.PersistenceKey.OAUTH.toString());
    }

    /**
     * Keyed by the credentials' user identifier. It returns null when nothing is stored and throws
     * on corrupt JSON.
     */
    @Nullable
    public Consent loadConsent(OAuth oAuth) {
        return loadPersistedObject(
                Consent.class,
                oAuth.getUserIdentifier(),
                SharedPreferencesPersistenceHandler.PersistenceKey.CONSENT.toString());
    }

    /**
     * Writing null clears both the OAUTH and SELECTOR entries of the last user id, which is the
     * same id loadPendingCredentials reads.
     */
    public void deletePendingCredentials() {
        String lastUserId = persistenceHandler.getLastUserId();
        persistenceHandler.persistKeyValuePair(
                lastUserId,
                SharedPreferencesPersistenceHandler.PersistenceKey.OAUTH.toString(), null);
        persistenceHandler.persistKeyValuePair(
                lastUserId,
                SharedPreferencesPersistenceHandler.PersistenceKey.SELECTOR.toString(), null);
    }

    /**
     * Serialized with the client's shared Gson, so loadConsent can parse it back.
     */
    public void saveConsent(OAuth credentials, Consent consent) {
        persistenceHandler.persistKeyValuePair(
                credentials.getUserIdentifier(),
                SharedPreferencesPersistenceHandler.PersistenceKey.CONSENT.toString(),
                NavCloudClient.getGson().toJson(consent));
    }

    public void deleteConsentByOAuth(OAuth oAuth) {
        persistenceHandler.persistKeyValuePair(
                oAuth.getUserIdentifier(),
                SharedPreferencesPersistenceHandler.PersistenceKey.CONSENT.toString(), null);
    }

    /**
     * Logout is "best effort"; we'll at least remove all data and indicate we need new credentials.
     */
    public void logout() {
        // The field is read once into a local, so the null check, the delete and the sticky
        // removal all use the same instance.
        AuthenticatedSession session = currentSession;
        if (session == null) {
            LOGGER.warn("Logout method called, but there was no active session");
        } else {
            currentSession = null;
            session.delete(persistenceHandler,
                    SharedPreferencesPersistenceHandler.PersistenceKey.SESSION.toString());
            eventBus.removeStickyEvent(session);
        }
        // Posted even without an active session, so listeners are always prompted for credentials.
        eventBus.postSticky(needCredentials);
    }

    /**
     * Deletes the current user's stored data before logging out. With no session, nothing is
     * deleted and no NeedCredentials is posted.
     */
    public void deletePersonalData() {
        if (currentSession == null) {
            LOGGER.warn("The current session should not be null here");
        } else {
            persistenceHandler.deleteUserData(currentSession.getUserIdentifier());
            logout();
        }
    }

    /**
     * Only runnables that read the field after this call use the new factory.
     */
    @VisibleForTesting
    void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Saves the credentials in a pending state; so that these credentials will be reused in case
     * of a failure after retrieving the OAuth token.
     * <p/>
     * Once the session has been successfully created, these credentials should be deleted using
     * deletePendingCredentials, to ensure the credentials are no longer in a pending state (though
     * of course, they should still be stored in the session to use for later session recreation
     * requests).
     *
     * @param pendingCredentials The credentials that should be stored in a pending state.
     * @param pendingSelector    The selector stored alongside the pending credentials.
     */
    void savePendingCredentials(OAuth pendingCredentials, String pendingSelector) {
        // Uses the same Gson that loadPendingCredentials reads with. A null selector is written as
        // null.
        String serializedCredentials = NavCloudClient.getGson()
                .toJson(pendingCredentials);
        String userIdentifier = pendingCredentials.getUserIdentifier();
        persistenceHandler.persistKeyValuePair(
                userIdentifier,
                SharedPreferencesPersistenceHandler.PersistenceKey.OAUTH.toString(),
                serializedCredentials);
        persistenceHandler.persistKeyValuePair(
                userIdentifier,
                SharedPreferencesPersistenceHandler.PersistenceKey.SELECTOR.toString(),
                pendingSelector);
    }

    /**
     * Queued with submit rather than submitInFront, so session creation and renewal already queued
     * run first. A communication failure posts the exception plainly, then NeedCredentials sticky.
     * Other exceptions are not caught here.
     */
    private void runPrivacyAgreementRetrieval(
            final NavCloudClient client,
            final String selector) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    PrivacyAgreement privacyAgreement = sessionFactory
                            .getPrivacyAgreement(client, selector);
                    NeedConsent needConsent = new NeedConsent(privacyAgreement);
                    eventBus.postSticky(needConsent);
                } catch (NavCloudCommunicationException nce) {
                    LOGGER.warn(
                            "Failure while attempting to retrieve agreement, posting "
                                    + "NeedCredentials");
                    eventBus.post(nce);
                    eventBus.postSticky(needCredentials);
                }
            }
        };
        executor.submit(request);
    }

    /**
     * Locking persistenceHandler makes the read-generate-persist sequence one step, so two
     * first-time calls can't store different identifiers. Example: serial "ABC123" with
     * application identifier "nav" gives "ABC123-nav". The value is generated once per user and
     * then reused.
     */
    private String getLinkIdentifier(OAuth credentials) {
        synchronized (persistenceHandler) {
            String userIdentifier = credentials.getUserIdentifier();
            String linkIdentifier = persistenceHandler.getPersistedKeyValue(
                    userIdentifier,
                    SharedPreferencesPersistenceHandler.PersistenceKey.LINK_IDENTIFIER.toString());
            if (linkIdentifier == null) {
                if (Build.SERIAL == null || Build.UNKNOWN.equals(Build.SERIAL)) {
                    // Without a hardware serial number, fall back to a random identifier
                    linkIdentifier = UUID.randomUUID().toString();
                } else {
                    linkIdentifier = String.format("%s-%s",
                            Build.SERIAL,
                            needCredentials.getClient().getConfig().getApplicationIdentifier());
                }
                persistenceHandler.persistKeyValuePair(userIdentifier,
                        SharedPreferencesPersistenceHandler.PersistenceKey.LINK_IDENTIFIER.toString(),
                        linkIdentifier);
            }
            return linkIdentifier;
        }
    }

    /**
     * Returns null when nothing is stored under the key. On malformed JSON the key is cleared and
     * IllegalStateException is thrown, so the next load returns null.
     */
    private <T> T loadPersistedObject(Class<T> clazz, String userId, String key) {
        String serializedT = persistenceHandler.getPersistedKeyValue(userId, key);
        T pendingT = null;
        if (serializedT != null) {
            try {
                pendingT = NavCloudClient.getGson().fromJson(serializedT, clazz);
            } catch (JsonSyntaxException jse) {
                // Remove pending credential data; it's corrupted anyway
                persistenceHandler.persistKeyValuePair(
                        userId,
                        key,
                        null);
                throw new IllegalStateException("Corrupted persistence; couldn't load credentials",
                        jse);
            }
        }
        return pendingT;
    }

    /**
     * Holds the inputs for one creation attempt and runs on the executor thread. Its results reach
     * listeners only through postEvent.
     */
    private class CreateSessionHelper {
        private final OAuth credentials;
        private final String linkIdentifier;
        private final Consent consent;
        @Nullable
        private final DeviceInfo deviceInfo;

        CreateSessionHelper(OAuth credentials, String linkIdentifier, Consent consent,
                            @Nullable DeviceInfo deviceInfo) {
            this.credentials = credentials;
            this.linkIdentifier = linkIdentifier;
            this.consent = consent;
            this.deviceInfo = deviceInfo;
        }

        /**
         * A NavCloudAuthorizationException leads to a refresh only when an AuthenticationManager
         * and a refresh token exist. Any other communication failure clears the pending
         * credentials and posts the exception, then NeedCredentials sticky. Exceptions outside
         * NavCloudCommunicationException propagate.
         */
        void create() {
            try {
                attemptCreateSession(credentials);
            } catch (NavCloudCommunicationException nce) {
                if (authenticationManager != null
                        && credentials.getToken().getRefreshToken() != null
                        && nce instanceof NavCloudAuthorizationException) {
                    LOGGER.info("Session creation failed with an AuthorizationException, will try "
                            + "to refresh");
                    refreshTokenAndCreate();
                } else {
                    // The full reason is logged only at debug level; otherwise a short info
                    // message is written.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Skipping refreshing token: \n"
                                        + "AuthenticationManager = {} \nRefresh token present = {} \n"
                                        + "Error Code = {}",
                                authenticationManager,
                                credentials.getToken().getRefreshToken() != null,
                                nce.getErrorCode());
                    } else {
                        LOGGER.info("Refresh failed during session restore, "
                                + "you will need to re-login");
                    }
                    deletePendingCredentials();
                    postEvent(new EventDescriptor(nce, false),
                            new EventDescriptor(needCredentials, true));
                }
            }
        }

        /**
         * Clears the pending credentials and optionally posts the cause plainly. It then logs out,
         * which drops any session and posts NeedCredentials sticky.
         */
        private void recoverRefreshTokenAndCreateFailure(
                @Nullable Exception causeToBePostedOnEventBus) {
            deletePendingCredentials();
            if (causeToBePostedOnEventBus != null) {
                postEvent(new EventDescriptor(causeToBePostedOnEventBus, false));
            }
            SessionManager.this.logout();
        }

        /**
         * A CredentialException, a communication failure or an IllegalStateException ends in
         * logout. Both connection-failure branches only post the exception and keep the pending
         * credentials and the session, so a later renewal can try again.
         */
        void refreshTokenAndCreate() {
            try {
                LOGGER.info("Attempt to refresh the accessToken");
                if (authenticationManager == null) {
                    throw new IllegalStateException(
                            "Authentication Manager is null upon refreshing and creating the "
                                    + "session! This should not happen!");
                }

                // A null authenticationManager was already turned into an IllegalStateException
                // above, and that is caught below, leading to logout.
                OAuth oAuth = authenticationManager.refreshToken(credentials);
                LOGGER.info("Token has been refreshed.");
                // Saved as pending before the creation attempt, so if creation fails the refreshed
                // token is what the constructor or renewSession finds next.
                SessionManager.this.savePendingCredentials(oAuth, consent.getSelector());
                attemptCreateSession(oAuth);
            } catch (CredentialException e) {
                LOGGER.warn("NavCloud: CredentialException occurred during token refresh; \n"
                        + "this means a previous refresh attempt went wrong and we are forced to "
                        + "post NeedCredentials");

                recoverRefreshTokenAndCreateFailure(null);
            } catch (ConnectException e) {
                LOGGER.warn("NavCloud: ConnectException occurred during token refresh; posting "
                        + "NavCloudConnectionException, \n"
                        + "If a refresh operation was triggered in IDP service, the subsequent "
                        + "retry might fail \n (if the current refresh token has been invalidated)");
                // Forgets used tokens, so the next renewSession refreshes again instead of calling
                // create().
                SessionManager.this.refreshedTokens.clear();

                eventBus.post(
                        NavCloudCommunicationException.withCause(
                                new NavCloudConnectionException("IAM is not reachable"), e)
                );
            } catch (NavCloudConnectionException ncce) {
                LOGGER.warn("NavCloudConnectionException occurred during token refresh; posting "
                        + "NavCloudConnectionException");
                eventBus.post(ncce);
            } catch (NavCloudCommunicationException ncce) {
                LOGGER.warn("NavCloudCommunicationException occurred during token refresh; "
                        + "posting NeedCredentials");

                recoverRefreshTokenAndCreateFailure(ncce);
            } catch (IllegalStateException e) {
                LOGGER.warn("IllegalStateException occurred during token refresh; posting "
                        + "NeedCredentials");
                recoverRefreshTokenAndCreateFailure(null);
            }
        }

        /**
         * The parameter shadows the field, so a refreshed token can be used in place of the
         * helper's own credentials. Build.DEVICE serves as the session description. The session is
         * saved before currentSession is set and the pending credentials are deleted. A
         * privacy-consent failure posts the exception and keeps the pending credentials for a
         * retry.
         */
        private void attemptCreateSession(OAuth credentials) {
            try {
                NavCloudClient client = needCredentials.getClient();
                AuthenticatedSession session = sessionFactory.createSession(
                        client, credentials,
                        Build.DEVICE, linkIdentifier, consent, deviceInfo);

                session.save(persistenceHandler,
                        SharedPreferencesPersistenceHandler.PersistenceKey.SESSION.toString());
                currentSession = session;
                // Session creation was successful; remove pending credentials, as these credentials
                // aren't pending anymore. The credentials are now persisted as part of the session,
                // which means we probably want to reuse them for session recreation requests.
                deletePendingCredentials();
                postEvent(new EventDescriptor(session, true));

            } catch (NavCloudPrivacyConsentException nce) {
                // The user needs to accept the new privacy agreement, if some happened to be
                // ready for them.
                postEvent(new EventDescriptor(nce, false));
            }
        }

        /**
         * Runs under the sessionPendingReference lock. Events are skipped when the current thread
         * is interrupted, but the reference is always cleared, so no pending future stays recorded
         * after an attempt ends.
         */
        private void postEvent(EventDescriptor... descriptors) {
            synchronized (sessionPendingReference) {
                if (!Thread.currentThread().isInterrupted()) {
                    for (EventDescriptor descriptor : descriptors) {
                        if (descriptor.isSticky()) {
                            eventBus.postSticky(descriptor.getEvent());
                        } else {
                            eventBus.post(descriptor.getEvent());
                        }
                    }
                }
                sessionPendingReference.setReference(null);
            }
        }

        @ParametersAreNonnullByDefault
        class EventDescriptor {
            private final Object event;
            private final boolean sticky;

            EventDescriptor(Object event, boolean sticky) {

                this.event = event;
                this.sticky = sticky;
            }

            public Object getEvent() {
                return event;
            }

            public boolean isSticky() {
                return sticky;
            }
        }
    }

    @ParametersAreNonnullByDefault
    static class SessionFactory {
        public AuthenticatedSession createSession(
                NavCloudClient client, OAuth credentials,
                String sessionDescription, String linkIdentifier,
                Consent consent, @Nullable DeviceInfo deviceInfo) {
            return client.createSession(credentials, sessionDescription, linkIdentifier, consent,
                    deviceInfo);
        }

        public PrivacyAgreement getPrivacyAgreement(NavCloudClient client, String selector) {
            return client.getPrivacyAgreement(selector);
        }
    }
}
