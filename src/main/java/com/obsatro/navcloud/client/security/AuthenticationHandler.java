package com.obsatro.navcloud.client.security;

import com.google.gson.Gson;
import com.obsatro.navcloud.client.JsonResponseHandler;
import com.obsatro.navcloud.client.StreamResponseHandler;
import com.obsatro.navcloud.client.http.HttpClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;

/**
 * Deals with client authentication, HTTP request processing, and encoding of data and response handling.
 * <p>
 * There are three different implementations of this class to support the different authentication
 * modes of the client.
 * <p>
 * These are all specific to HTTP/JSON request types.
 * <p>
 * <ul>
 * <li>Secure mode - data is encoded (and encrypted) on HTTP requests and on fully-encrypted
 * (over TLS/SSL) HTTP connections.</li>
 * <li>Semi-Secure mode - data is encoded (and encrypted) on HTTP requests only, even if the
 * HTTP connection is not over TLS/SSL.</li>
 * <li>Plain mode - data is unencoded, and unencrypted. The session ID is passed in the plain-text
 * URL.</li>
 * </ul>
 */
public abstract class AuthenticationHandler {
    /**
     * May be null; getSessionId returns it unchanged, so callers must allow for a missing session
     * ID.
     */
    @Nullable
    private final String sessionId;
    /**
     * Fixed at construction. No setter exists, so a handler never switches between secure and
     * insecure transport.
     */
    private final boolean secure;

    /**
     * Package-private, so every subclass must live in this package and the static factories below
     * are the only public way to get a handler.
     */
    AuthenticationHandler(boolean secure, @Nullable String sessionId) {
        this.secure = secure;
        this.sessionId = sessionId;
    }

    /**
     * Get the NegEx session ID.
     * <p>
     * The session ID grants access to a NavCloud user account for a period of time.
     *
     * @return the NegEx session ID.
     */
    @Nullable
    public String getSessionId() {
        // Returns the value given at construction, which may be null.
        return sessionId;
    }

    /**
     * Checks whether the requests are going to be secured by means of TLS/SSL
     *
     * @return {@code true} if the requests go over a secured connection.
     */
    public boolean isSecure() {
        // Reports the flag passed to the constructor; nothing changes it later.
        return secure;
    }

    // ========== Implementations ==========//

    /**
     * Creates a handler for using the secure mode.
     *
     * @param sessionId     the NegEx session Id (previously obtained).
     * @param macKey        the secret key used for MAC calculations.
     * @param encryptionKey the secret key used for encryption.
     * @param creationTime  the creation time of the session.
     * @return the handler.
     */
    public static AuthenticationHandler secure(String sessionId, SecretKey macKey,
                                               SecretKey encryptionKey, Date creationTime) {
        // Secure mode needs both keys and the session creation time as well as the session ID. All
        // four are passed through as given.
        return new SecureAuthenticationHandler(sessionId, macKey, encryptionKey, creationTime);
    }

    /**
     * Creates a handler for using the semi-secure mode (where encoded data goes over an unsecured
     * HTTP).
     *
     * @param macKey        the secret key used for MAC calculations.
     * @param encryptionKey the secret key used for encryption.
     * @return the handler.
     */
    public static AuthenticationHandler semi(SecretKey macKey, SecretKey encryptionKey) {
        // Unlike the other two modes, semi-secure mode takes no session ID, only the MAC and
        // encryption keys.
        return new SemiAuthenticationHandler(macKey, encryptionKey);
    }

    /**
     * Creates a handler for using plain (unencoded) HTTP/JSON.
     *
     * @param sessionId the NegEx session Id (previously obtained).
     * @return the handler.
     */
    public static AuthenticationHandler plain(String sessionId) {
        // Plain mode carries no keys, so nothing sent through it is encoded.
        return new PlainAuthenticationHandler(sessionId);
    }

    /**
     * Takes a regular OutputStream, and returns a stream where the data will automatically be
     * converted according to the appropriate security. In semi-secure mode, a record encoding
     * mechanism is used. In secure mode, an encryption mechanism (transported over an SSL/TLS layer).
     *
     * @param outputStream the source (decoded) data.
     * @return a stream with the security procedures added.
     */
    public abstract OutputStream convertOutputStream(OutputStream outputStream);

    /**
     * Returns additional Accept header values to be set on the request to indicate the format
     * of the response.
     *
     * @return additional Accept header values.
     */
    public abstract List<String> getExtraAcceptHeaderValues();

    /**
     * Obtains a handler that deals with the response stream.
     * Depending on implementation, this will do security validation and extract the inner
     * JSON streams from the encoded frames.
     *
     * @param gson the JSON object.
     * @return the Handler.
     */
    public abstract JsonResponseHandler getResponseHandler(Gson gson);

    /**
     * Obtains a handler that deals with the response stream.
     * Depending on implementation, this will do security validation and extract the inner
     * JSON streams from the encoded frames.
     *
     * @param gson     the JSON object.
     * @param callback object which will receive the decoded InputStream, instead of one being
     *                 returned by the handler.
     * @return the Handler.
     */
    public abstract StreamResponseHandler getResponseHandler(Gson gson,
                                                             StreamResponseHandler.StreamCallback callback);

    /**
     * Process the Request according to the security.
     * Depending on implementation this may contain some processing on the headers, and the
     * pre-encoding of the data.
     *
     * @param data        the data (may be {@code null}).
     * @param httpMethod  the method (PUT/POST/etc).
     * @param uri         the URI of the resource.
     * @param contentType the optional Content-Type header to set.
     * @return the parameters for the client, having processed the headers and data.
     * @throws IOException on I/O error.
     */
    public abstract HttpClient.ClientParameters processRequest(@Nullable byte[] data,
                                                               String httpMethod, URI uri, @Nullable String contentType) throws IOException;


    // ========== Others ==========//

    /**
     * Similar to above but for a streamed request. The request must be encoded on the fly as it is
     * given to the HTTP stack.
     *
     * @param method      the method (PUT/POST/etc).
     * @param uri         the URI of the resource.
     * @param contentType the optional Content-Type header to set.
     * @return the security token to push over the request stream.
     */
    public abstract Map<String, String> processRequest(String method, URI uri, String contentType);

}
