package com.obsatro.navcloud.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;
import com.obsatro.navcloud.client.domain.Route;
import com.obsatro.navcloud.client.security.AuthenticationHandler;
import com.obsatro.navcloud.client.security.SecretKeyTypeAdapter;
import com.obsatro.navcloud.common.HttpURLConnectionFactory;
import com.obsatro.navcloud.common.HttpsURLConnectionFactory;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to serialize, deserialize, and send objects to the cloud.
 */
@ParametersAreNonnullByDefault
public class NavCloudClient implements Closeable {
    /**
     * Link ids are stripped of every character outside this set, e.g. "my link#1" becomes
     * "mylink1".
     */
    private static final String LINK_ID_CLEANUP_PATTERN = "[^a-zA-Z0-9_-]";
    private static final Logger LOGGER = LoggerFactory.getLogger(NavCloudClient.class);
    /**
     * One Gson instance is shared by all clients. Field names go through
     * LocaleAgnosticFieldNamingStrategy, and with HTML escaping off, characters such as < and =
     * are written as they are.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setFieldNamingStrategy(new LocaleAgnosticFieldNamingStrategy())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(SecretKey.class, new SecretKeyTypeAdapter())
            .registerTypeAdapter(ActiveRoute.class, new ActiveRouteJsonSerializerDeserializer())
            .registerTypeAdapter(Route.class, new RouteDeserializer())
            .registerTypeAdapter(ImmutableList.class, new ImmutableListDeserializer())
            .registerTypeAdapter(Favorites.class, new FavoritesJsonSerializerDeserializer())
            .registerTypeAdapter(Tracks.class, new TracksJsonSerializerDeserializer())
            .registerTypeAdapter(POIs.class, new POIsJsonSerializerDeserializer())
            .create();

    private volatile long referenceServerTimestamp;
    /**
     * Long.MAX_VALUE means no server time has been fetched yet; retrieveServerTimestamp tests this
     * field.
     */
    private volatile long referenceClientElapsedTime = Long.MAX_VALUE;
    private final Object serverTimeLock = new Object();
    private final ResponseParser responseParser = new ResponseParser(GSON);
    /**
     * Runs ping tasks so that pingServer can bound its wait; close() shuts it down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Calls the ping resource with the server path removed. The result is true only for the exact
     * body "pong", and a connection failure gives false rather than an exception.
     */
    private final Callable<Boolean> PINGER = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            Boolean b;
            try {
                b = "pong".equals(restClient.makeRestCall(RestCall.to(RestResource.PING).withAlternativeServerPath(""), responseParser,
                        TextPlainResponse.class).text_plain_result);
            } catch (NavCloudConnectionException e) {
                b = Boolean.FALSE;
            }
            return b;
        }
    };

    private final ClientConfig config;
    private final URL serverUrl;
    private final URL streamingUrl;
    private final RestClientContext context;
    private final RestClient restClient;

    /**
     * Instantiates a NavCloud interface object.
     * 
     * @param server
     *            the NavCloud service to connect to.
     * @param config
     *            the configuration to connect with.
     * @throws NavCloudCommunicationException
     *             when the server URLs or the TLS/SSL system cannot be initialized.
     */
    NavCloudClient(NavCloudServer server, ClientConfig config) {
        Preconditions.checkNotNull(server);
        this.config = config;
        try {
            // The version is appended as plain text with no separator inserted, so the server URL
            // must already end where the version belongs.
            this.serverUrl = new URL(server.getServerUrl().toString() + config.getVersion());
            this.streamingUrl = new URL(server.getStreamingUrl().toString() + config.getVersion());
        } catch (MalformedURLException e) {
            throw NavCloudCommunicationException.withCause(new NavCloudCommunicationException("Cannot initialize server url's"), e);
        }

        final HttpURLConnectionFactory urlConnectionFactory;
        final SSLContext sslContext;
        // The server URL's scheme alone decides TLS; the streaming URL uses whatever factory and
        // context this branch picks.
        if (HttpsURLConnectionFactory.isSecure(serverUrl)) {
            try {
                SSLSocketFactory sslSocketFactory = server.getSSLSocketFactory();
                urlConnectionFactory = new HttpsURLConnectionFactory(sslSocketFactory);
                sslContext = server.getSSLContext();
            } catch (GeneralSecurityException e) {
                throw NavCloudCommunicationException.withCause(new NavCloudCommunicationException("Cannot initialize TLS/SSL system."), e);
            }
        } else {
            urlConnectionFactory = HttpURLConnectionFactory.INSTANCE;
            sslContext = null;
            LOGGER.warn("NavCloud client configured to use insecure server: {}", serverUrl);
        }
        context = new RestClientContext(GSON, urlConnectionFactory, sslContext, executor);
        // createRestClient reads context and serverUrl, so it must run after both are assigned.
        restClient = createRestClient();
    }

    /* package */URL getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns the Google {@link Gson} serializer/deserializer tuned for NavCloud data objects.
     * <p>
     * It has processors for most simple NavCloud objects. If a custom object is passed that does not have a serializer/deserializer, it will try to use
     * reflection based on the annotations. If that fails, you get an exception.
     */
    public static Gson getGson() {
        return GSON;
    }

    /* package */RestClientContext getContext() {
        return context;
    }

    /**
     * Returns the configuration used by this interface.
     * 
     * @return the client configuration.
     */
    public ClientConfig getConfig() {
        return config;
    }

    public boolean isSecure() {
        return false;
    }

    protected ResponseParser getResponseParser() {
        return responseParser;
    }

    /**
     * Adds the selector as one more path segment after the privacy agreement resource path. A
     * selector that cannot form a URL becomes IllegalArgumentException.
     */
    private URL getAgreementUrl(String selector) {
        URL url = RestResource.PRIVACY_AGREEMENT.getResourceUrl(serverUrl);
        String mainPath = url.getPath();
        try {
            return new URL(url, mainPath + '/' + selector);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("Invalid selector: %s", selector), e);
        }
    }

    /**
     * Gets the {@link PrivacyAgreement} for the specified {@code selector}.
     * 
     * @param selector
     *            an identifier for the privacy agreement
     * @return the privacy agreement.
     * @throws NullPointerException
     *             when selector is {@code null}.
     * @throws IllegalArgumentException
     *             when selector does not form a valid URL.
     */
    public PrivacyAgreement getPrivacyAgreement(String selector) {
        Preconditions.checkNotNull(selector);

        return restClient.makeRestCall(RestCall.to(getAgreementUrl(selector)), responseParser, PrivacyAgreement.class);
    }

    /**
     * Creates a new session that you can use to send information to the cloud.
     * Note that each session is linked to a {@code linkId}, which is shared by all sessions that should share data.
     * 
     * @param credentials
     *            the user credentials to be submitted with this session.
     * @param sessionDescription
     *            a user friendly description to be presented in e.g. applications to
     *            allow the user to select previous sessions.
     * @param linkId
     *            is an application-wide identifier used to link different sessions.
     * @param consent
     *            privacy agreement that has to be accepted.
     * @return the session object.
     * @throws NullPointerException
     *             when parameters are {@code null}.
     */
    public NavCloudSession createSession(OAuth credentials, String sessionDescription, String linkId, Consent consent) {
        return createSession(credentials, sessionDescription, linkId, consent, null);
    }

    /**
     * Creates a new session that you can use to send information to the cloud.
     * Note that each session is linked to a {@code linkId}, which is shared by all sessions that should share data.
     * 
     * @param credentials
     *            the user credentials to be submitted with this session.
     * @param sessionDescription
     *            a user friendly description to be presented in e.g. applications to
     *            allow the user to select previous sessions.
     * @param linkId
     *            is an application-wide identifier used to link different
     *            sessions.
     * @param consent
     *            privacy agreement that has to be accepted.
     * @param deviceInfo
     *            optional information about the device that can be used to improve its presentation to the end-user.
     * @return the session object.
     * @throws NullPointerException
     *             when parameters, except for deviceInfo, are {@code null}.
     */
    public NavCloudSession createSession(OAuth credentials, String sessionDescription, String linkId, Consent consent, @Nullable DeviceInfo deviceInfo) {
        Preconditions.checkNotNull(credentials);
        Preconditions.checkNotNull(sessionDescription);
        Preconditions.checkNotNull(linkId);
        Preconditions.checkNotNull(consent);

        // The sanitized id, not the caller's, is sent to the server and stored in the session
        // state.
        final String sanitizedLinkId = sanitizeLinkId(linkId);
        final JsonObject requestBody = buildRegistrationData(credentials, sessionDescription, sanitizedLinkId, consent, deviceInfo);

        final SessionCreationResponse sessionCreationResponse = restClient.makeRestCall(
                RestCall.to(RestResource.SESSIONS).withMethod(RestClient.HttpMethod.POST).withBody(requestBody), responseParser, SessionCreationResponse.class);
        // A streaming URL returned by the server takes precedence over the configured one.
        URL streamingURL = getStreamingUrl(sessionCreationResponse);

        final NavCloudSession.SessionState sessionState = new NavCloudSession.SessionState(credentials, sanitizedLinkId, streamingURL,
                sessionCreationResponse.access_token, deviceInfo, null, null);
        // The access token from the response authenticates every request of the new session.
        return new NavCloudSession(this, sessionState, AuthenticationHandler.plain(sessionCreationResponse.access_token));
    }

    protected JsonObject buildRegistrationData(OAuth credentials, String sessionDescription, String linkId, Consent consent, @Nullable DeviceInfo deviceInfo) {
        final JsonObject registrationData = new JsonObject();
        registrationData.addProperty("application_identifier", config.getApplicationIdentifier());
        registrationData.addProperty("session_description", sessionDescription);
        registrationData.addProperty("link_identifier", linkId);
        registrationData.add("oauth", GSON.toJsonTree(credentials));
        registrationData.add("consent", GSON.toJsonTree(consent));
        // When there is no device info the property is left out entirely rather than sent as null.
        if (deviceInfo != null) {
            registrationData.add("device_info", GSON.toJsonTree(deviceInfo));
        }
        return registrationData;
    }

    /**
     * Persists the {@link NavCloudSession.SessionState} of the given session, so that the session can be restored later with
     * {@link #loadSession(PersistenceHandler, String)}.
     * 
     * @param session
     *            The session to persist.
     * @param persistenceHandler
     *            Callback to store information to persistent memory.
     * @param id
     *            Key under which the session will be stored.
     */
    /* package */void saveSession(NavCloudSession session, PersistenceHandler persistenceHandler, String id) {
        // The state is stored under the session's user identifier, but loadSession looks it up
        // under getLastUserId(), so a saved session loads back only for the last user.
        final NavCloudSession.SessionState sessionState = session.getSessionState();
        final String serializedState = GSON.toJson(sessionState);
        persistenceHandler.persistKeyValuePair(session.getUserIdentifier(), id, serializedState);
    }

    /**
     * Removes a previously saved {@link NavCloudSession}.
     * 
     * @param userId
     *            the user that has the session to delete.
     * @param persistenceHandler
     *            Callback to store information to persistent memory.
     * @param id
     *            Key under which the session will be stored.
     */
    /* package */void deleteSession(String userId, PersistenceHandler persistenceHandler, String id) {
        // Writing a null value is how this removes the stored key.
        persistenceHandler.persistKeyValuePair(userId, id, null);
    }

    /**
     * Removes any invalid characters contained in the projected {@code linkId}.
     * 
     * @param linkId
     *            the id to be sanitised.
     * @return the sanitised linkId to be used when creating sessions to the cloud.
     */
    @VisibleForTesting
    /* package */static String sanitizeLinkId(String linkId) {
        // The warning is logged only when something was stripped; an id made only of invalid
        // characters ends up as an empty string.
        String sanitizedLinkId = linkId.replaceAll(LINK_ID_CLEANUP_PATTERN, "");
        if (!sanitizedLinkId.equals(linkId)) {
            LOGGER.warn("linkId contains invalid characters that have been automatically stripped. It can only contain [a-zA-Z0-9_-]");
        }
        return sanitizedLinkId;
    }

    /**
     * Retrieves a saved {@link NavCloudSession} or {@code null} if not found.
     * 
     * @param persistenceHandler
     *            Callback to store information to persistent memory.
     * @param id
     *            Key under which the session was stored.
     * @return the session if found, {@code null} otherwise.
     */
    @Nullable
    public NavCloudSession loadSession(PersistenceHandler persistenceHandler, String id) {
        // Stored state that cannot be parsed is logged at debug level and treated as absent, so
        // the method returns null.
        final String serializedState = persistenceHandler.getPersistedKeyValue(persistenceHandler.getLastUserId(), id);
        NavCloudSession.SessionState sessionState = null;
        if (serializedState != null) {
            try {
                sessionState = GSON.fromJson(serializedState, NavCloudSession.SessionState.class);
            } catch (final JsonSyntaxException jse) {
                LOGGER.debug("Ignoring invalid serialized session state", jse);
            }
        }

        final NavCloudSession session;
        if (sessionState != null) {
            // A restored session authenticates with the stored session id.
            final AuthenticationHandler handler = AuthenticationHandler.plain(sessionState.getSessionId());
            session = new NavCloudSession(this, sessionState, handler);
        } else {
            session = null;
        }

        return session;
    }

    /**
     * Pings to test the connection to the server.
     * 
     * @param timeout
     *            maximum duration for which to wait for the response.
     * @param unit
     *            time unit of the argument {@code timeout}.
     * @return {@code true} in case of successful connection; {@code false} in case of unsuccessful connection or any other problem, i.e. the timeout.
     * @throws InterruptedException
     *             when interrupted while waiting for the response.
     */
    public boolean pingServer(long timeout, TimeUnit unit) throws InterruptedException {
        // Each call submits a fresh task. A timeout or failure cancels the task with interruption
        // and returns false, while the caller's own interruption is rethrown.
        final Future<Boolean> pingResult = executor.submit(PINGER);
        boolean booleanValue;
        try {
            booleanValue = pingResult.get(timeout, unit).booleanValue();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.debug("Exception happened during ping: {}", e);
            pingResult.cancel(true);
            booleanValue = false;
        }
        return booleanValue;
    }

    /**
     * Retrieves timestamps from NavCloud backend for time synchronization.
     * 
     * @return the current server time in milliseconds.
     */
    public long retrieveServerTimestamp() {
        // Server time is the reference server time plus the local time elapsed since it was
        // fetched. Example: the server reports 1,000,000 at local 500, so at local 2,500 this
        // returns 1,002,000. If the first fetch throws, for instance because the body is not a
        // number, the marker stays and the next call tries again.
        ElapsedTimeProvider elapsedTimeProvider = ElapsedTimeProviderHolder.getProvider();
        // Double-checked so the server is queried only once.
        if (referenceClientElapsedTime == Long.MAX_VALUE) {
            synchronized (serverTimeLock) {
                if (referenceClientElapsedTime == Long.MAX_VALUE) {
                    // Fetch the server time and remember the local elapsed time it corresponds to.
                    TextPlainResponse textResponse = restClient.makeRestCall(RestCall.to(RestResource.TIMESTAMP).withAlternativeServerPath(""), responseParser,
                            TextPlainResponse.class);
                    long serverTime = Long.parseLong(textResponse.text_plain_result);

                    referenceClientElapsedTime = elapsedTimeProvider.getElapsedTime();
                    referenceServerTimestamp = serverTime;
                }
            }
        }
        return referenceServerTimestamp + elapsedTimeProvider.getElapsedTime() - referenceClientElapsedTime;
    }

    protected URL getStreamingUrl(SessionCreationResponse sessionCreationResponse) {
        URL streamingURL;
        // A null streaming_url falls back to the configured URL; a malformed one becomes
        // NavCloudCommunicationException.
        if (sessionCreationResponse.streaming_url == null) {
            streamingURL = streamingUrl;
        } else {
            try {
                streamingURL = new URL(sessionCreationResponse.streaming_url);
            } catch (MalformedURLException e) {
                throw new NavCloudCommunicationException(e.getMessage());
            }
        }
        return streamingURL;
    }

    @Override
    public void close() {
        // Running tasks may finish, but submitting a new ping afterwards throws
        // RejectedExecutionException.
        this.executor.shutdown();
    }

    @VisibleForTesting
    /* package */RestClient createRestClient() {
        return new RestClient(context, serverUrl, config.getUseApacheClient(), null);
    }

    /**
     * Converts camel-case field names to lowercase underscore-separated names, always lowercasing with
     * {@link Locale#ROOT} so the result does not depend on the default locale.
     */
    private static class LocaleAgnosticFieldNamingStrategy implements FieldNamingStrategy {
        @Override
        public String translateName(Field field) {
            return separateCamelCase(field.getName(), "_").toLowerCase(Locale.ROOT);
        }

        /**
         * Puts the separator before each uppercase letter except at the start. "accessToken"
         * becomes "access_token" after lowercasing, and "URLValue" becomes "u_r_l_value".
         */
        private static String separateCamelCase(String name, String separator) {
            final StringBuilder translation = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char character = name.charAt(i);
                if (Character.isUpperCase(character) && translation.length() != 0) {
                    translation.append(separator);
                }
                translation.append(character);
            }
            return translation.toString();
        }
    }

    /**
     * The field name matches the property decodeTextBody wraps plain-text bodies in.
     */
    class TextPlainResponse {
        public String text_plain_result;
    }

    @VisibleForTesting
    /* package */static class SessionCreationResponse {
        public String access_token;
        public String creation_time;
        public String streaming_url;
    }
}
