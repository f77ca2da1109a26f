/*
 * Protects requests with frame encoding and MAC headers: a request body is encoded by an encoder
 * from the shared FrameCryptoSupport.Factory, and the MAC header is then computed over the encoded
 * bytes, so its body hash matches what is sent. Responses go to frame-aware handlers built from
 * the same factory, and streamed output is wrapped in an EncoderOutputStream. The factory and the
 * MacCalculator are both built from the keys and creation time given to the constructor.
 */
package com.obsatro.navcloud.client.security;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.obsatro.navcloud.client.FrameResponseHandler;
import com.obsatro.navcloud.client.JsonResponseHandler;
import com.obsatro.navcloud.client.SecureStreamResponseHandler;
import com.obsatro.navcloud.client.StreamResponseHandler;
import com.obsatro.navcloud.client.http.HttpClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SecureAuthenticationHandler extends AuthenticationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecureAuthenticationHandler.class);

    private FrameCryptoSupport.Factory frameCryptoFactory;

    private MacCalculator macCalculator;

    SecureAuthenticationHandler(final String id, final SecretKey macKey,
                                final SecretKey encryptionKey, final Date creationTime) {
        super(true, id);
        // The same MAC key serves both the frame factory and the request MAC calculator.
        frameCryptoFactory = new FrameCryptoSupport.Factory(encryptionKey, macKey);
        macCalculator = new MacCalculator(macKey, creationTime);
        LOGGER.debug("Initializing secure handler for handling the calls");
    }

    @Override
    public HttpClient.ClientParameters processRequest(final @Nullable byte[] contents, final String method,
                                                      final URI uri, final @Nullable String specifiedContentType)
            throws IOException {
        final Map<String, String> headers = new HashMap<>();
        byte[] requestBody = contents;
        if (requestBody != null) {
            // Content-Type is set only when a body is present, and only after encoding succeeds.
            try {
                final FrameEncoder frameEncoder = frameCryptoFactory.createEncoder(false);
                requestBody = frameEncoder.encode(requestBody);
                headers.put("Content-Type", getContentType(specifiedContentType));
            } catch (final GeneralSecurityException gse) {
                // Security failures surface as an IOException wrapping a
                // NavCloudFrameEncodingException, since this method declares only IOException.
                throw new IOException("A problem occurred while encoding the request",
                        new NavCloudFrameEncodingException(gse));
            }
        }
        // Must follow encoding: the bodyhash is taken from requestBody, which now holds the
        // encoded bytes; a null body yields no bodyhash.
        final String mac = macCalculator.calculateMacHeader(getSessionId(), method, uri, requestBody);
        headers.put("Authorization", mac);
        return new HttpClient.ClientParameters(headers, requestBody);
    }

    @Override
    public Map<String, String> processRequest(final String method, final URI uri, final String specifiedContentType) {
        final Map<String, String> headers = new HashMap<>();
        // No body is passed, so this header never carries a bodyhash.
        final String mac = macCalculator.calculateMacHeader(getSessionId(), method, uri, null);
        headers.put("Authorization", mac);
        headers.put("Content-Type", getContentType(specifiedContentType));
        return headers;
    }

    @Override
    public List<String> getExtraAcceptHeaderValues() {
        // Advertises the frame media type as an extra Accept value.
        return Lists.newArrayList(FrameResponseHandler.FRAME.toString());
    }

    @Override
    public JsonResponseHandler getResponseHandler(final Gson gson) {
        return new FrameResponseHandler(frameCryptoFactory, gson);
    }

    @Override
    public StreamResponseHandler getResponseHandler(final Gson gson, final StreamResponseHandler.StreamCallback callback) {
        return new SecureStreamResponseHandler(frameCryptoFactory, gson, callback);
    }

    @Override
    public OutputStream convertOutputStream(final OutputStream outputStream) {
        final FrameEncoder frameEncoder = frameCryptoFactory.createEncoder(true);
        return new EncoderOutputStream(outputStream, frameEncoder);
    }

    private String getContentType(final String specifiedContentType) {
        // Puts the caller's type into an original parameter on the frame type, e.g. "text/plain"
        // gives FRAME followed by ;original="text/plain"; with no type only the frame type is
        // returned.
        String originalContentType = specifiedContentType;
        if (originalContentType != null) {
            originalContentType = ";original=\"" + originalContentType + "\"";
        } else {
            originalContentType = "";
        }
        return FrameResponseHandler.FRAME.toString() + originalContentType;
    }

}
