/*
 * Authenticates requests by session id alone: bodies go out unchanged with an "Authorization:
 * SessionId <id>" header, responses are read by the plain JSON and stream handlers, output streams
 * are returned as given and no Accept values are added. The flag passed to the base constructor is
 * false, where SecureAuthenticationHandler passes true.
 */
package com.obsatro.navcloud.client.security;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.obsatro.navcloud.client.JsonResponseHandler;
import com.obsatro.navcloud.client.StreamResponseHandler;
import com.obsatro.navcloud.client.http.HttpClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PlainAuthenticationHandler extends AuthenticationHandler {
    private static final String AUTHORIZATION_TYPE = "SessionId";

    private static final Logger LOGGER = LoggerFactory.getLogger(PlainAuthenticationHandler.class);

    PlainAuthenticationHandler(final @Nullable String id) {
        super(false, id);
        LOGGER.debug("Initializing plain handler for handling the calls");
    }

    @Override
    public HttpClient.ClientParameters processRequest(final @Nullable byte[] contents, final String method,
                                                      final URI uri, final @Nullable String specifiedContentType)
            throws IOException {
        final Map<String, String> headers = new HashMap<>();
        // Content-Type is set only when there is a body; a missing type falls back to
        // HttpClient.JSON.
        if (contents != null) {
            headers.put("Content-Type", getContentType(specifiedContentType));
        }
        // The session id from the base class follows the scheme word as plain text.
        headers.put("Authorization", AUTHORIZATION_TYPE + " " + getSessionId());
        return new HttpClient.ClientParameters(headers, contents);
    }

    @Override
    public Map<String, String> processRequest(final String method, final URI uri, final String specifiedContentType) {
        final Map<String, String> headers = new HashMap<>();
        // The header-only variant always sets Content-Type, with the same JSON default.
        headers.put("Content-Type", getContentType(specifiedContentType));
        headers.put("Authorization", AUTHORIZATION_TYPE + " " + getSessionId());
        return headers;
    }

    @Override
    public List<String> getExtraAcceptHeaderValues() {
        // A new, empty, mutable list on every call.
        return Lists.newArrayList();
    }

    @Override
    public JsonResponseHandler getResponseHandler(final Gson gson) {
        return new JsonResponseHandler(gson);
    }

    @Override
    public StreamResponseHandler getResponseHandler(final Gson gson, final StreamResponseHandler.StreamCallback callback) {
        return new StreamResponseHandler(gson, callback);
    }

    @Override
    public OutputStream convertOutputStream(final OutputStream outputStream) {
        return outputStream;
    }

    private String getContentType(final String specifiedContentType) {
        // Returns the given type unchanged, or HttpClient.JSON when it is null.
        return specifiedContentType == null ? HttpClient.JSON : specifiedContentType;
    }

}
