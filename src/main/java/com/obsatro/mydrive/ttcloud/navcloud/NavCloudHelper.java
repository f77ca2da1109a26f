/*
 * Wraps one shared NavCloud client for the app. It builds the client with a certificate-secured
 * configuration, registers itself on the client's event bus, and turns session events into login
 * state kept in default shared preferences, plus calls on an optional Callback. Callers get the
 * singleton through getInstance or getRealInstance: the first builds against the default server
 * with device info, the second against the production server URLs with pinned keys. A NeedConsent
 * event is answered at once by creating a session with the received privacy agreement, and an
 * authenticated session marks the user logged in. Logout closes the client and builds a fresh one
 * from the stored builder.
 */
package com.obsatro.mydrive.ttcloud.navcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Closer;
import com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator;
import com.obsatro.mydrive.authentication.model.AuthenticationCredentials;
import com.obsatro.mydrive.commons.TTLocale;
import com.obsatro.mydrive.commons.TomTomCloudConfig;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.ClientConfig;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudServer;
import com.obsatro.navcloud.client.PersistenceHandler;
import com.obsatro.navcloud.client.android.NavCloud;
import com.obsatro.navcloud.client.android.NeedConsent;
import com.obsatro.navcloud.client.android.NeedCredentials;
import com.obsatro.navcloud.client.android.SharedPreferencesPersistenceHandler;
import com.obsatro.navcloud.client.android.StubSessionFactory;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;
import com.obsatro.navcloud.client.security.NavCloudServerData;
import com.obsatro.utils.Preferences;

import de.greenrobot.event.EventBusException;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.annotation.Nullable;

import nl.sylevia.commons.logging.Logger;

/**
 * Singleton access for NavCloud.
 */
public final class NavCloudHelper {

    /**
     * Preference key for the name of the user whose NavCloud session was authenticated; written by
     * setIsLoggedInAs.
     */
    public static final String PREF_NC_USERNAME = "pref_nc_username";

    /**
     * Preference key for the logged-in flag read by isLoggedIn; it defaults to false when absent.
     */
    public static final String PREF_NC_LOGGED_IN = "pref_navcloud_logged_in";

    private static final String TAG = NavCloudHelper.class.getCanonicalName();

    /**
     * Preference key set to true once a NeedConsent event has delivered a privacy agreement.
     */
    private static final String PREF_PA_SHOWN = "pref_pa_shown";

    /**
     * The constant one instance of this class.
     */
    protected static volatile NavCloudHelper sInstance;

    /**
     * Default shared preferences of the application context, the same store the NavCloud
     * persistence handler is built on.
     */
    private final SharedPreferences mPrefs;

    // The NavCloud communication manager.
    private @Nullable NavCloud mNavCloud = null;

    /**
     * Created only after a NavCloud is built successfully; while it is null, shouldBeInitialized
     * keeps reporting that setup is needed.
     */
    private CloudSynchronizationManager mCloudSynchronizationManager;

    /**
     * Last OAuth token handed to session creation or to setOauthToken; null until one arrives.
     */
    private @Nullable OAuth mOauthToken;

    /**
     * Agreement from the latest NeedConsent event; createSession reads its tag, so it must be set
     * before that call.
     */
    private PrivacyAgreement mPrivacyAgreement;

    /**
     * Kept after setup so recreateNavCloud can build a replacement client with the same client,
     * persistence and authentication settings after logout.
     */
    private NavCloud.Builder mNavCloudBuilder;

    /**
     * Application context, so the singleton never keeps an activity alive.
     */
    private final Context mContext;

    /**
     * Receives login results; may be null, and getInstance swaps it when an instance is already
     * fully set up.
     */
    private Callback mCallback;

    /**
     * Private, so instances only come from the static factories, which also run the matching setup
     * method.
     */
    private NavCloudHelper(Context context, Callback callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Nullable
    public OAuth getOauthToken() {
        return mOauthToken;
    }

    public void setOauthToken(final OAuth oauthToken) {
        // A null token is ignored, leaving any earlier token in place.
        if (oauthToken != null) {
            this.mOauthToken = oauthToken;

            // Only the token identifier is persisted, through the simple-encryption helper under
            // the "NavCloud" key.
            String NC_TOKEN = oauthToken.getToken().getIdentifier();
            Preferences.storeStringPreferenceSimpleEncryption(mContext, "NavCloud", NC_TOKEN);
        }
    }

    @Nullable
    public NavCloud getNavCloud() {
        return mNavCloud;
    }

    public void setNavCloud(@Nullable final NavCloud navCloud) {
        mNavCloud = navCloud;
    }

    public void logout() {
        // Does nothing when no client exists, so the logged-in flag stays untouched in that case.
        if (mNavCloud != null) {
            mNavCloud.logout();
            if (mCloudSynchronizationManager != null) {
                mCloudSynchronizationManager.onLogout();
            }
            // Unregisters the singleton from the old client's event bus before that client is
            // closed; recreateNavCloud registers it again on the new one.
            sInstance.unregister(sInstance);
            setIsLoggedIn(false);
            // Closing sets mNavCloud to null, which lets recreateNavCloud build a new client from
            // the kept builder.
            navCloudClose();
            recreateNavCloud();
        }
    }

    public void startNavCloudSessionCreation(AuthenticationCredentials credentialsWithToken)
            throws IOException, ClassNotFoundException {
        // Session creation needs a built client; a failed setup, for example a certificate error,
        // leaves it null, and that is reported here as an IOException.
        if (mNavCloud == null) {
            Logger.e("NavCloud is not initialized on time to process NavCloud received"
                    + " authentication token");
            throw new IOException("NavCloud is not initialized on time to process NavCloud"
                    + " received authentication token");
        }

        startNavCloudSessionCreation(credentialsWithToken, mNavCloud);
    }

    public void startNavCloudSessionCreation(OAuth oAuthtoken) {
        Logger.d("NC Nav Cloud Session Creation triggered with oAuthtoken");
        mOauthToken = oAuthtoken;
        String selector = getNavCloudSelector();
        // Expects a built client and a non-null token before asking the client to start the
        // session with the locale selector.
        assert mNavCloud != null;
        assert mOauthToken != null;
        mNavCloud.startSessionCreation(mOauthToken, selector);
    }

    public void registerStickyListener(final Object listener) {
        if (mNavCloud != null) {
            try {
                // Sticky registration also delivers the most recent posted event of each handled
                // type right away; EventBusException, thrown when the listener is already
                // registered, is ignored.
                mNavCloud.getEventBus().registerSticky(listener);
            } catch (EventBusException ignore) {
            }  // if this is already done.
        }
    }

    public void unregister(final Object listener) {
        if (mNavCloud != null) {
            // Silently skipped when no client exists.
            mNavCloud.getEventBus().unregister(listener);
        }
    }

    public void createSession(final Consent consent) {
        Logger.d("createSession");
        if (mNavCloud != null) {
            // Public variant taking a consent built by the caller; the private overload builds one
            // from the stored agreement.
            mNavCloud.createSession(consent);
        }
    }

    public void navCloudPrivacyAgreementRejected(final PrivacyAgreement pa) {
        Logger.d("navCloudPrivacyAgreementRejected");
        if (mNavCloud != null) {
            mNavCloud.privacyAgreementRejected(pa);
        }
    }

    public void navCloudClose() {
        if (mNavCloud != null) {
            // Clears the reference after closing, so shouldBeInitialized and getInstance treat the
            // helper as needing setup.
            mNavCloud.close();
            mNavCloud = null;
        }
    }

    private static String getNavCloudSelector() {
        // The selector sent with session creation is the NavCloud locale string from TTLocale.
        return TTLocale.getInstance().getNCLocale();
    }

    /**
     * @return a new or existing singleton instance of {@link NavCloudHelper}.
     */
    public static NavCloudHelper getInstance(Context context, Callback navCloudCallback) {
        // Takes the lock only when setup looks needed, and the null check inside stops two threads
        // from both building. If the instance exists but lacks a client or sync manager, nothing
        // is rebuilt here and the callback is kept.
        if (shouldBeInitialized()) {
            synchronized (NavCloudHelper.class) {
                if (sInstance == null) {
                    // sInstance is assigned before setupNavCloud because setup registers sInstance
                    // itself as the event listener.
                    sInstance = new NavCloudHelper(context, navCloudCallback);
                    sInstance.setupNavCloud();
                }
            }
        } else {
            // Replaces the navCloudCallback
            sInstance.mCallback = navCloudCallback;
        }

        return sInstance;
    }

    public static NavCloudHelper getInstance(Context context) {
        // Reads the current callback under the same lock so the two-argument overload, which
        // replaces the callback on a ready instance, keeps it unchanged; with no instance the
        // callback is null.
        Callback navCloudCallback = null;
        synchronized (NavCloudHelper.class) {
            if (sInstance != null) {
                navCloudCallback = sInstance.mCallback;
            }
        }
        return getInstance(context, navCloudCallback);
    }

    public static NavCloudHelper getRealInstance(Context context) {

        Logger.d(TAG + ".getRealInstance(context): called");
        // Same double-checked creation as getInstance, but the new instance gets no callback and
        // the production backend setup, and an existing callback is never replaced.
        if (shouldBeInitialized()) {
            Logger.d(TAG + ".getRealInstance(context): sInstance needs setup:");
            synchronized (NavCloudHelper.class) {
                if (sInstance == null) {
                    Logger.d(TAG + ".getRealInstance(context): creating new sInstance:");
                    sInstance = new NavCloudHelper(context, null);
                    sInstance.setupNavCloudRealBackend();
                } else {
                    Logger.d(TAG
                            + ".getRealInstance(context): sInstance not null, keeping it as is");
                }
            }
        } else {
            Logger.d(TAG
                    + ".getRealInstance(context): sInstance exists and is set, keeping it as is");
        }
        return sInstance;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        Logger.d("setIsLoggedIn: isLoggedIn: " + isLoggedIn);
        if (mPrefs != null) {
            mPrefs.edit().putBoolean(PREF_NC_LOGGED_IN, isLoggedIn).apply();
        }
    }

    public boolean isLoggedIn() {
        // Reads the persisted flag, so the answer survives restarts and reflects the last
        // setIsLoggedIn call, not the live session.
        boolean isLoggedIn = mPrefs.getBoolean(PREF_NC_LOGGED_IN, false);
        Logger.d("isLoggedIn?: " + isLoggedIn);
        return isLoggedIn;
    }

    public CloudSynchronizationManager getCloudSynchronizationManager() {
        return mCloudSynchronizationManager;
    }

    // CHECKSTYLE.OFF: MethodName - Event listeners follow different naming convention.
    // These can be called from the UI thread.
    public void onEventMainThread(final NeedCredentials needCredentials) {
        // Only logged; no credentials are supplied here.
        Logger.d("onEventMainThread: needCredentials: " + needCredentials);
    }

    public void onEventMainThread(final NeedConsent needConsent) {
        Logger.d("onEventMainThread needConsent: " + needConsent);
        // Consent is still pending, so the user is marked logged out until an AuthenticatedSession
        // arrives.
        setIsLoggedIn(false);
        PrivacyAgreement privacyAgreement = needConsent.getPrivacyAgreement();
        // Must precede createSession, which builds the Consent from this agreement's tag.
        setPrivacyAgreement(privacyAgreement);
        // The agreement is accepted straight away with the current locale; its body is then stored
        // in UserPreferences.
        createSession();
        UserPreferences preferences = UserPreferences.getInstance(mContext);
        preferences.setPrivacyAgreement(privacyAgreement.getBody());
        if (mPrefs != null) {
            mPrefs.edit().putBoolean(PREF_PA_SHOWN, true).apply();
        }
    }

    public void onEventMainThread(final AuthenticatedSession authenticatedSession) {

        Logger.d("onEventMainThread: NavCloud session successfully authenticated."
                + authenticatedSession);
        // A blank username only logs an error and leaves the logged-in flag alone, yet the
        // callback below still reports consent accepted.
        setIsLoggedInAs(authenticatedSession.getUsername());

        if (mCallback != null) {
            mCallback.onNavCloudConsentAccepted();
        }
    }

    public void onEventMainThread(final NavCloudCommunicationException exception) {
        Logger.d("onEventMainThread: exception: " + exception);

        // Every communication exception is reported to the callback as a connection error.
        if (mCallback != null) {
            mCallback.onNavCloudLoginFailedConnectionError();
        }
    }
    // CHECKSTYLE.ON: MethodName

    private void setPrivacyAgreement(PrivacyAgreement pa) {
        mPrivacyAgreement = pa;
    }

    private static boolean shouldBeInitialized() {
        // True when there is no instance, or when either the client or the sync manager is
        // missing, as happens after a failed setup or after navCloudClose.
        return sInstance == null || sInstance.mNavCloud == null
                || sInstance.mCloudSynchronizationManager == null;
    }

    private void createSession() {
        // Throws NullPointerException if no agreement was stored; the only caller is the
        // NeedConsent handler, which sets it just before.
        final Consent consent = new Consent(TTLocale.getInstance().getNCLocale(),
                mPrivacyAgreement.getTag());
        Logger.d("createSession");
        if (mNavCloud != null) {
            mNavCloud.createSession(consent);
        }
    }

    private void setIsLoggedInAs(String userName) {
        // TextUtils.isEmpty treats both null and "" as blank.
        if (TextUtils.isEmpty(userName)) {
            Logger.e("Got blank user name as logged in one");
        } else {
            setIsLoggedIn(true);
            // Same default preference store as mPrefs.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString(NavCloudHelper.PREF_NC_USERNAME, userName).apply();
        }
    }

    private void setupNavCloud() {
        Logger.d("setupNavCloud");
        if (mNavCloud == null) {
            // The persistence handler keeps client state in the default preferences, shared with
            // this helper's own keys.
            final String applicationId = mContext.getString(R.string.tt_navcloud_application_id);
            final PersistenceHandler persistenceHandler = new SharedPreferencesPersistenceHandler(
                    PreferenceManager.getDefaultSharedPreferences(mContext));
            try {
                // Create the NavCloud server and a client on it using a secure connection.
                NavCloudServer navCloudServer = NavCloudServer.createNavCloudServer();
                // The client uses a secure config holding the bundled certificate from
                // loadCertificate.
                NavCloudClient navCloudClient = navCloudServer.createClient(
                        ClientConfig.secure(applicationId, loadCertificate()));

                Preconditions.checkNotNull(navCloudClient, "NavCloudClient is null");
                Preconditions.checkNotNull(persistenceHandler, "NavCloud persistence handler is "
                        + "null");

                // Create NavCloud
                mNavCloudBuilder = new NavCloud.Builder(
                        mContext,
                        navCloudClient,
                        persistenceHandler);
                // Authentication is delegated to the shared manager from
                // NavCloudServerAuthenticator.
                mNavCloudBuilder.setAuthenticationManager(NavCloudServerAuthenticator
                        .getAuthenticationManager());
                // this app's device in NavCloud is the head unit it speaks for (LastKnownCarPositionController reads it)
                mNavCloudBuilder.setDeviceInfo(new DeviceInfo(mContext.getString(R.string.aivi_headunit_id), Build.MODEL));
            } catch (final CertificateException e) {
                // On a certificate failure setup returns before building, so mNavCloud and the
                // sync manager stay null and later getInstance calls still see setup as needed.
                Logger.e("Invalid NavCloud certificate: " + e.getMessage());
                return;
            } catch (final IOException e) {
                Logger.e("Cannot load NavCloud certificate: " + e.getMessage());
                return;
            }
            mNavCloud = mNavCloudBuilder.build();
            // sInstance must already be this instance here, which getInstance ensures by assigning
            // it first.
            sInstance.registerStickyListener(sInstance);
            stubSessionFactoryForEspresso();
            // Built last, so it exists only when a client was built.
            mCloudSynchronizationManager = new CloudSynchronizationManager(
                    mContext.getApplicationContext());
        }
    }

    private void setupNavCloudRealBackend() throws RuntimeException {
        Logger.d(TAG + ".setupNavCloudRealBackend(): called");
        if (mNavCloud == null) {
            Logger.d(TAG + ".setupNavCloudRealBackend(): called");
            try {
                // The production server is built with the default pinned public keys, converted
                // from the immutable set to an array.
                final ImmutableSet<X509EncodedKeySpec> pins = NavCloudServerData.DEFAULT_NAVCLOUD_PINS;
                Logger.d(TAG + ".createNavCloudServer(): called for Production");
                final NavCloudServer navCloudServer = NavCloudServer.createNavCloudServer(
                        TomTomCloudConfig.TT_CLOUD_CFG_PROD_NC_SERVER_URL,
                        TomTomCloudConfig.TT_CLOUD_CFG_PROD_NC_STREAMING_URL,
                        pins.toArray(new X509EncodedKeySpec[pins.size()]));

                final String applicationId = mContext
                        .getString(R.string.tt_navcloud_application_id);
                final NavCloudClient navCloudClient = navCloudServer.createClient(ClientConfig
                        .secure(applicationId, loadCertificate()));

                final PersistenceHandler persistenceHandler = new SharedPreferencesPersistenceHandler(
                        PreferenceManager.getDefaultSharedPreferences(mContext));

                // Create NavCloud client
                Preconditions.checkNotNull(navCloudClient, "NavCloudClient is null");
                Preconditions.checkNotNull(persistenceHandler, "NavCloud persistence handler is "
                        + "null");

                // Create NavCloud
                mNavCloudBuilder = new NavCloud.Builder(
                        mContext,
                        navCloudClient,
                        persistenceHandler);
                // Unlike setupNavCloud, no DeviceInfo is set on this builder.
                mNavCloudBuilder.setAuthenticationManager(NavCloudServerAuthenticator
                        .getAuthenticationManager());
                mNavCloud = mNavCloudBuilder.build();
                sInstance.registerStickyListener(sInstance);
                stubSessionFactoryForEspresso();
                mCloudSynchronizationManager = new CloudSynchronizationManager(
                        mContext.getApplicationContext());

            } catch (final CertificateException e) {
                // Errors are caught before anything is assigned to mNavCloud, so the helper stays
                // unset, as in setupNavCloud.
                Logger.e("Invalid NavCloud certificate: " + e.getMessage());
            } catch (final IOException e) {
                Logger.e("Cannot load NavCloud certificate: " + e.getMessage());
            }
        }
    }

    private void recreateNavCloud() {
        // Without a builder, because setup never got that far, nothing is rebuilt and mNavCloud
        // stays as it is.
        if (mNavCloudBuilder != null) {
            if (mNavCloud != null) {
                mNavCloud = null;
            }
            // Reuses the same builder, so the new client is built from the original client,
            // persistence handler and authentication manager.
            mNavCloud = mNavCloudBuilder.build();
            // The fresh client has its own event bus, so the helper registers again to receive
            // NeedConsent and session events.
            sInstance.registerStickyListener(sInstance);
            stubSessionFactoryForEspresso();
        }
    }

    private void stubSessionFactoryForEspresso() {
        Logger.d(TAG + ".stubSessionFactoryForEspresso(): build Type = release");

        if ("release".equals("espresso")) {
            // In case we have built espresso_debug variant, we have a special stubbed session
            // factory
            StubSessionFactory.stub(mNavCloud);
        }
    }

    private Certificate loadCertificate() throws CertificateException, IOException {
        Logger.d("loadCertificate");
        final CertificateFactory cf = CertificateFactory.getInstance("X509");
        // Closer tracks the stream so it is closed in finally on both success and failure.
        final Closer closer = Closer.create();
        try {
            final InputStream certificateStream = closer.register(mContext
                    .getResources().openRawResource(R.raw.tomtom_ona_prod));
            return cf.generateCertificate(certificateStream);
        } catch (final Throwable exception) { // NOPMD
            // rethrow passes on the original exception as a CertificateException, an IOException
            // or an unchecked type, and makes close suppress any exception it throws of its own.
            throw closer.rethrow(exception);
        } finally {
            closer.close();
        }
    }

    private void startNavCloudSessionCreation(@NonNull
    AuthenticationCredentials credentialsWithToken, @NonNull
    NavCloud navCloud)
            throws IOException, ClassNotFoundException {
        Logger.d("NC login->startNavCloudSessionCreation");

        // The token from the credentials is remembered in mOauthToken before the session starts,
        // as in the OAuth overload.
        OAuth oAuthCredentials = credentialsWithToken.getNavCloudOauthToken();

        mOauthToken = oAuthCredentials;
        String selector = getNavCloudSelector();

        // Start the NavCloud session with the OAuth credentials and the locale selector
        // for the NavCloud server.
        navCloud.startSessionCreation(oAuthCredentials, selector);

    }

    /**
     * Implemented by callers of getInstance to hear the outcome of a login; the helper calls the
     * consent-accepted and connection-error methods from its event handlers.
     */
    public interface Callback {
        void onNavCloudConsentAccepted();

        void onNavCloudLoginFailedConnectionError();

        void onNavCloudLoginFailedInvalidCredentials();
    }
}
