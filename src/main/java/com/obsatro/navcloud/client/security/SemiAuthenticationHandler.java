/*
 * Handles only the response side of a framed exchange: both request-processing overloads throw
 * UnsupportedOperationException. The JSON and streaming response handlers it hands out share one
 * FrameCryptoSupport.Factory built from the two keys at construction. It adds the FRAME media type
 * to the Accept values so the server can answer in frames. Outgoing streams pass through
 * untouched.
 */
package com.obsatro.navcloud.client.security;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.obsatro.navcloud.client.FrameResponseHandler;
import com.obsatro.navcloud.client.JsonResponseHandler;
import com.obsatro.navcloud.client.SecureStreamResponseHandler;
import com.obsatro.navcloud.client.StreamResponseHandler;
import com.obsatro.navcloud.client.http.HttpClient;

import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;

/**
 * AuthenticationHandler that only verifies framed responses; requests are not processed by it.
 * 
 */
class SemiAuthenticationHandler extends AuthenticationHandler {
    private FrameCryptoSupport.Factory frameCryptoFactory;

    SemiAuthenticationHandler(SecretKey hmacKey, SecretKey encryptionKey) {
        super(true, null);
    
        // The factory takes the encryption key first and the HMAC key second, the reverse of this
        // constructor's parameter order, so the two must be kept in step if either signature
        // changes.
        this.frameCryptoFactory = new FrameCryptoSupport.Factory(encryptionKey, hmacKey);
    }

    @Override
    public HttpClient.ClientParameters processRequest(@Nullable byte[] content, String method, URI requestUri, @Nullable String contentType) { 
        throw new UnsupportedOperationException("processRequest method shouldn't be called on the SemiAuthenticationHandler");
    }

    @Override
    public Map<String, String> processRequest(String method, URI requestUri, String contentType) {
        throw new UnsupportedOperationException("processRequest method shouldn't be called on the SemiAuthenticationHandler");
    }
        
    @Override
    public List<String> getExtraAcceptHeaderValues() {
        // Each call builds a new mutable list holding the single FRAME value, so callers may add
        // to it without affecting later calls.
        return Lists.newArrayList(FrameResponseHandler.FRAME.toString());
    }

    @Override
    public JsonResponseHandler getResponseHandler(Gson gson) {
        return new FrameResponseHandler(this.frameCryptoFactory, gson);
    }

    @Override
    public StreamResponseHandler getResponseHandler(Gson gson, StreamResponseHandler.StreamCallback callback) {
        return new SecureStreamResponseHandler(this.frameCryptoFactory, gson, callback);
    }

    @Override
    public OutputStream convertOutputStream(OutputStream outToRemote) {
        return outToRemote;
    }
}
