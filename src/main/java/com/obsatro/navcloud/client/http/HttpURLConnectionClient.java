/*
 * Sends REST calls over java.net.HttpURLConnection. makeRestCall configures a connection from the
 * context's factory and writes either a JSON-marshalled object or a raw stream as the body. It
 * then hands the connection to the response handler, which returns a future. When the
 * authentication handler reports a session id, the body goes through issueAuthenticatedRequest,
 * which lets the handler add headers, and for byte bodies supply the body, before the plain
 * issueRequest overloads write it. The connection is disconnected when the future completes, or at
 * once if setup or writing throws. Timeouts and other I/O failures are wrapped in
 * NavCloudCommunicationException.
 */
package com.obsatro.navcloud.client.http;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.util.concurrent.ListenableFuture;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudConnectionException;
import com.obsatro.navcloud.client.NavCloudConnectionTimeoutException;
import com.obsatro.navcloud.client.ResponseHandler;
import com.obsatro.navcloud.client.RestClient;
import com.obsatro.navcloud.client.RestClientContext;
import com.obsatro.navcloud.client.StreamResponseHandler;
import com.obsatro.navcloud.client.security.AuthenticationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link HttpClient} using {@link java.net.HttpURLConnection}.
 */
public class HttpURLConnectionClient extends HttpClient.BaseHttpClient {
    
    private static final Logger logger = LoggerFactory.getLogger(HttpURLConnectionClient.class);
    
    public HttpURLConnectionClient(RestClientContext context, @Nullable AuthenticationHandler authenticationHandler) {
        super(context, authenticationHandler);
    }
    
    /**
     * When input is non-null, requestObject is ignored and no Content-Type is set here.
     * readTimeout is in milliseconds and must fit in an int.
     */
    @Override
    public <T> ListenableFuture<T> makeRestCall(
            StreamResponseHandler.StreamCallback callback,
            URL url, 
            RestClient.HttpMethod httpMethod, 
            long readTimeout,
            @Nullable Object requestObject, 
            @Nullable InputStream input,
            @Nullable Map<String, String> requestHeaders) {
        
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(httpMethod);
        
        final ResponseHandler responseHandler = getResponseHandler(callback);
        
        try {
            // If creating the connection fails, the IOException goes straight to the outer catch;
            // there is no connection yet to disconnect.
            final HttpURLConnection urlHttpConnection = context.getUrlConnectionFactory().createConnection(url);
            
            // Enable gzip compression if the server supports it
            urlHttpConnection.setRequestProperty("Accept-Encoding", "gzip");
            
            try {
                // This must run before any body is written, because the method, output flag and
                // headers cannot be changed once getOutputStream has connected.
                prepareUrlConnection(urlHttpConnection, httpMethod, requestHeaders, readTimeout);
                if (input != null) {
                    if (authenticationHandler != null && authenticationHandler.getSessionId() != null) {
                        // We have an open session, make sure the request is appropriately signed:
                        issueAuthenticatedRequest(urlHttpConnection, input);
                    } else {
                        issueRequest(urlHttpConnection, input);
                    }
                } else {
                    // A null body means issueRequest writes nothing, so a GET normally reaches
                    // processResponse with no output stream opened.
                    byte[] body;
                    if (requestObject != null) {
                        body = marshalRequestBody(urlHttpConnection, requestObject);
                    } else {
                        body = null;
                    }
                    if (authenticationHandler != null && authenticationHandler.getSessionId() != null) {
                        // We have an open session, make sure the request is appropriately signed:
                        issueAuthenticatedRequest(urlHttpConnection, body);
                    } else {
                        issueRequest(urlHttpConnection, body);
                    }
                }
                // Disconnecting is deferred until the future completes, because the handler may
                // still be reading the response stream. The listener runs on the context's
                // executor.
                final ListenableFuture<T> response = responseHandler.processResponse(urlHttpConnection);
                response.addListener(new Runnable() {
                    @Override
                    public void run() {
                        urlHttpConnection.disconnect();
                    }
                }, context.getExecutorService());
                return response;
            } catch (IOException e) {
                urlHttpConnection.disconnect();
                throw e;
            } catch (RuntimeException e) {
                urlHttpConnection.disconnect();
                throw e;
            }
        } catch (SocketTimeoutException e){
            throw NavCloudCommunicationException.withCause(new NavCloudConnectionTimeoutException(url), e);
        } catch (IOException e) {
            throw NavCloudCommunicationException
                    .withCause(new NavCloudConnectionException("Error making REST call: " + url), e);
        }
    }
    
    private void prepareUrlConnection(HttpURLConnection connection, RestClient.HttpMethod httpMethod,
            Map<String, String> requestHeaders, long readTimeout) {
        // For example, 3,000,000,000 exceeds Integer.MAX_VALUE and is rejected here, so the int
        // cast below cannot overflow. A value of 0 means an infinite read timeout to
        // HttpURLConnection.
        Preconditions.checkArgument(0 <= readTimeout && readTimeout <= Integer.MAX_VALUE, "Timeout must be between 0 and %s (inclusive).", Integer.MAX_VALUE);

        try {
            // An unsupported method name raises ProtocolException, which is reported as an
            // argument error.
            connection.setRequestMethod(httpMethod.name());
        } catch (ProtocolException e) {
            throw new IllegalArgumentException("Cannot use " + httpMethod + " on URL request.", e);
        }

        final boolean doOutput;
        // Only PUT and POST enable output, and getOutputStream in the issue methods depends on
        // this flag.
        switch (httpMethod) {
            case PUT:
            case POST:
                doOutput = true;
                break;
            default:
                doOutput = false;
        }
        
        connection.setDoOutput(doOutput);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        
        // The connect timeout is a fixed default, while the read timeout varies per call.
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout((int)readTimeout);
        // Accept values are added before the caller's headers. A caller entry keyed Accept goes
        // through setRequestProperty, which replaces all of them.
        addAcceptHeaderValue(connection);
        
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }
    
    private byte[] marshalRequestBody(HttpURLConnection connection, Object requestBody) {
        final String jsonString = context.getGson().toJson(requestBody);
        logger.debug("Sending request body:\n{}", jsonString);
        // Content-Type is set before any authenticated signing, because issueAuthenticatedRequest
        // passes this header to the authentication handler.
        connection.setRequestProperty("Content-Type", JSON);
        return jsonString.getBytes(Charsets.UTF_8);
    }
    
    @VisibleForTesting
    public void issueRequest(final HttpURLConnection connection, @Nullable byte[] requestBody) throws IOException {
        if (requestBody != null) {
            new ByteSink() {
                public OutputStream openStream() throws IOException {
                    return connection.getOutputStream();
                }
            }.write(requestBody);
        }
    }
    
    @VisibleForTesting
    public void issueRequest(final HttpURLConnection connection, InputStream input) throws IOException {
        // Passing -1 selects the default chunk length, so a body of unknown length is streamed
        // rather than buffered. This must come before getOutputStream.
        connection.setChunkedStreamingMode(-1);
        // The Closer closes only the output stream; the caller keeps ownership of input and must
        // close it.
        Closer closer = Closer.create();
        try {
            OutputStream out = closer.register(connection.getOutputStream());
            ByteStreams.copy(input, out);
        } finally {
            closer.close();
        }
    }
    
    /**
     * addRequestProperty appends, so the header carries JSON, then TEXT, then any extra values
     * from the handler, in that order.
     */
    protected void addAcceptHeaderValue(final HttpURLConnection connection) {
        connection.addRequestProperty("Accept", JSON);
        connection.addRequestProperty("Accept", TEXT);
        
        if (authenticationHandler != null) {
            for (String value : authenticationHandler.getExtraAcceptHeaderValues()) {
                connection.addRequestProperty("Accept", value);
            }    
        }
    }
    
    @VisibleForTesting
    public void issueAuthenticatedRequest(HttpURLConnection connection, @Nullable byte[] requestBody) throws IOException {
        final URL url = connection.getURL();
        final URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("URL for connection is not valid: " + url, e);
        }
        
        final HttpClient.ClientParameters parameters = authenticationHandler.processRequest(requestBody, connection.getRequestMethod(), uri,
                connection.getRequestProperty("Content-Type"));
        
        for (Map.Entry<String, String> entry : parameters.getHeaders().entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        
        // The handler's returned body is written, not the original requestBody.
        issueRequest(connection, parameters.getBody());
    }
    
    @VisibleForTesting
    public void issueAuthenticatedRequest(HttpURLConnection connection, InputStream input) throws IOException {
        // Need to provide signature data in advance (excluding body) 
        final URL url = connection.getURL();
        final URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("URL for connection is not valid: " + url, e);
        }
        Map<String, String> headers = authenticationHandler.processRequest(connection.getRequestMethod(), uri,
                connection.getRequestProperty("Content-Type"));
        
        connection.setChunkedStreamingMode(-1);
        // This 60000 ms read timeout replaces the per-call value set in prepareUrlConnection.
        connection.setReadTimeout(60000);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        Closer closer = Closer.create();
        try {
            OutputStream out = closer.register(authenticationHandler.convertOutputStream(connection.getOutputStream()));
            ByteStreams.copy(input, out);
        } finally {
            closer.close();
        }
    }
}
