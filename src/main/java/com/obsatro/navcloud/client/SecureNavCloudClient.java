/*
 * Creates and restores sessions for secure mode. createSession generates fresh MAC and encryption
 * keys, encapsulates both with the configured certificate, encrypts the registration data into a
 * frame and posts it to the sessions resource through a RestClient that uses a semi handler built
 * from those keys. The returned access token and the keys then back a session with a secure
 * handler. loadSession rebuilds a session from persisted JSON state and returns null when that
 * state is missing, unparsable or lacks a MAC key.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.security.AuthenticationHandler;
import com.obsatro.navcloud.client.security.FrameCryptoSupport;
import com.obsatro.navcloud.client.security.FrameEncoder;
import com.obsatro.navcloud.client.security.KeyEncapsulator;
import com.obsatro.navcloud.client.security.MacCalculator;

import java.net.URL;
import java.security.GeneralSecurityException;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NavCloud API, provides secure access.
 */
@ParametersAreNonnullByDefault
public class SecureNavCloudClient extends NavCloudClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureNavCloudClient.class);

    private static final BaseEncoding BASE64 = BaseEncoding.base64();

    /** Used to encapsulate the MAC and encryption keys. */
    private final KeyEncapsulator keyEncapsulator;

    /**
     * A null certificate throws here, before the key encapsulator is built.
     */
    SecureNavCloudClient(NavCloudServer server, ClientConfig.SecureConfig config) {
        super(server, config);
        Preconditions.checkNotNull(config.getCertificate());
        this.keyEncapsulator = new KeyEncapsulator(config.getCertificate());
    }

    @Override
    public NavCloudSession createSession(OAuth credentials, String sessionDescription,
            String linkId, Consent consent, @Nullable DeviceInfo deviceInfo) {

        Preconditions.checkNotNull(credentials);
        Preconditions.checkNotNull(sessionDescription);
        Preconditions.checkNotNull(linkId);
        // deviceInfo is the only argument that may be null.
        Preconditions.checkNotNull(consent);

        // The sanitized id is the one sent in the registration data and the one kept in the
        // session state.
        String sanitizedLinkId = sanitizeLinkId(linkId);

        // Generate keys for this session.
        SecretKey macKey = MacCalculator.generateKey();
        // Each call gets new keys; they are stored in the session state so later requests and a
        // reloaded session use the same pair.
        SecretKey encryptionKey = FrameEncoder.generateKey();

        JsonObject registrationData = buildRegistrationData(credentials, sessionDescription,
                sanitizedLinkId, consent, deviceInfo);

        // Prepare the request.
        JsonObject requestBody = buildLogonRequest(encryptionKey, macKey, registrationData);

        // Make the request.
        RestClient restClient = new RestClient(getContext(), getServerUrl(), getConfig().getUseApacheClient(), AuthenticationHandler.semi(macKey, encryptionKey));
        // ResponseParser turns a non-2xx reply into an exception, and a 401 with an error code
        // into NavCloudAuthorizationException, so a returned value means the session was created.
        NavCloudClient.SessionCreationResponse sessionCreationResponse = restClient.makeRestCall(RestCall.to(RestResource.SESSIONS).withMethod(RestClient.HttpMethod.POST).withBody(requestBody), getResponseParser(), NavCloudClient.SessionCreationResponse.class);

        URL streamingURL = getStreamingUrl(sessionCreationResponse);

        // The server's access token becomes the session id used by loadSession.
        NavCloudSession.SessionState sessionState = new NavCloudSession.SessionState(credentials, sanitizedLinkId, streamingURL, sessionCreationResponse.access_token, deviceInfo, macKey, encryptionKey);
        // After logon the session authenticates with the secure handler, which also uses the token
        // and the creation time.
        return new NavCloudSession(this, sessionState,
                AuthenticationHandler.secure(sessionCreationResponse.access_token, macKey, encryptionKey, sessionState.getSessionCreationTime()));
    }

    @Override
    @Nullable
    public NavCloudSession loadSession(PersistenceHandler persistenceHandler, String id) {
        // Try loading the serialized session state.
        String serializedState = persistenceHandler.getPersistedKeyValue(persistenceHandler.getLastUserId(), id);
        // Stays null when nothing is persisted or the JSON cannot be parsed.
        NavCloudSession.SessionState sessionState = null;
        if (serializedState != null) {
            try {
                // Only JsonSyntaxException is caught; other exceptions from parsing propagate.
                sessionState = getGson().fromJson(serializedState, NavCloudSession.SessionState.class);
            } catch (JsonSyntaxException jse) {
                // The serialized state holds session keys, so it is not logged.
                LOGGER.debug("Ignoring invalid serialized session state", jse);
            }
        }
        // Return an active session, or null if no valid session could be found.
        NavCloudSession session;
        // The MAC key is the only key checked; state saved without it cannot authenticate, so no
        // session is built.
        if (sessionState != null && sessionState.getMacKey() != null) {
            AuthenticationHandler handler = AuthenticationHandler.secure(sessionState.getSessionId(), sessionState.getMacKey(), sessionState.getEncryptionKey(), sessionState.getSessionCreationTime());
            session = new NavCloudSession(this, sessionState, handler);
        } else {
            session = null;
            // Logs only when state was parsed but lacks the key, not when nothing was stored.
            if (sessionState != null) {
                LOGGER.info("Can't use the stored session, encryption data is missing");
            }
        }
        return session;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    private JsonObject buildLogonRequest(SecretKey encryptionKey, SecretKey macKey, JsonObject registrationData) {
        // Prepare the request parameters.

        FrameEncoder frameEncoder = new FrameCryptoSupport.Factory(encryptionKey, macKey).createEncoder(true);

        byte[] encapsulatedMacKey;
        byte[] encapsulatedEncryptionKey;
        byte[] registrationDataFrame;
        try {
            // Both keys are wrapped with the certificate so the server can recover them.
            encapsulatedMacKey = keyEncapsulator.encapsulate(macKey);
            encapsulatedEncryptionKey = keyEncapsulator.encapsulate(encryptionKey);
            // Registration data is serialized to JSON, taken as UTF-8 bytes and encoded into a
            // frame with the new session keys.
            registrationDataFrame = frameEncoder.encode(getGson().toJson(registrationData).getBytes(Charsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Crypto failures become unchecked, so callers of createSession see an
            // IllegalStateException.
            throw new IllegalStateException("JCE error; cannot encode logon data.", e);
        }

        JsonObject requestBody = new JsonObject();

        requestBody.addProperty("application_identifier", getConfig().getApplicationIdentifier());
        // Binary values are sent as standard Base64 strings in the JSON body.
        requestBody.addProperty("mac_key", BASE64.encode(encapsulatedMacKey));
        requestBody.addProperty("encryption_key", BASE64.encode(encapsulatedEncryptionKey));
        requestBody.addProperty("registration_data", BASE64.encode(registrationDataFrame));

        return requestBody;
    }

}
