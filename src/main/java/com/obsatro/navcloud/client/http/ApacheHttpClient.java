/*
 * Sends REST calls over a pooled Apache HttpClient that asks for gzip and decompresses gzip
 * responses transparently. makeRestCall builds a request for the HTTP method, and prepareRequest
 * adds Accept values, an optional per-call socket timeout and the caller's headers. The body then
 * comes from one of two sources: a JSON-marshalled request object sent as bytes, or a caller
 * stream sent chunked. Each is issued plainly, or through the authentication handler when it holds
 * a session id. The response goes to a ResponseHandler, and a Closer releases it when the returned
 * future completes, or at once if the call fails first.
 */
package com.obsatro.navcloud.client.http;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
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
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HttpClient} implementation that uses the Apache HttpClient.
 */
public class ApacheHttpClient extends HttpClient.BaseHttpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpClient.class);

    /**
     * Built once in the constructor and shared by every call, so its pool limits and default
     * timeouts apply across all requests made through this instance.
     */
    private final CloseableHttpClient client;

    /**
     * Constructor.
     *
     * @param context the context
     * @param authenticationHandler authentication handler
     */
    public ApacheHttpClient(RestClientContext context, @Nullable AuthenticationHandler authenticationHandler) {
        super(context, authenticationHandler);
        final PoolingHttpClientConnectionManager connectionManager;
        // Only when the context supplies an SSLContext are https sockets created from it;
        // otherwise the pooling manager uses its built-in socket factory registry.
        if (context.getSSLContext() != null) {
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new SSLConnectionSocketFactory(context.getSSLContext()))
                    .build();
            connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        } else {
            connectionManager = new PoolingHttpClientConnectionManager();
        }
        // At most 400 pooled connections in total and 200 to any single route.
        connectionManager.setMaxTotal(400);
        connectionManager.setDefaultMaxPerRoute(200);
        // Leaving TCP_NODELAY off keeps Nagle's algorithm enabled on pooled sockets.
        connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                .setTcpNoDelay(false)
                .build());

        final ConnectionConfig config = ConnectionConfig.custom()
                .setCharset(Charsets.UTF_8)
                .build();

        final HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .addInterceptorFirst(new HttpRequestInterceptor() {
                    @Override
                    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                        // Runs while the request executes, after prepareRequest, so an
                        // Accept-Encoding passed in requestHeaders is kept and gzip is only the
                        // fallback.
                        if (!request.containsHeader(HttpHeaders.ACCEPT_ENCODING)) {
                            request.addHeader(HttpHeaders.ACCEPT_ENCODING, "gzip");
                        }
                    }

                })
                .addInterceptorFirst(new HttpResponseInterceptor() {
                    // Wraps the entity in a GzipDecompressingEntity when any Content-Encoding
                    // element is gzip, ignoring case, so response handlers always read plain
                    // bytes. Returning after the first match wraps the entity only once.
                    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                        final HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            final Header ceheader = entity.getContentEncoding();
                            if (ceheader != null) {
                                HeaderElement[] codecs = ceheader.getElements();
                                for (int i = 0; i < codecs.length; i++) {
                                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                })
                .setDefaultConnectionConfig(config)
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                        .setConnectionRequestTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                        .setSocketTimeout(DEFAULT_READ_TIMEOUT_MILLIS).build());
        this.client = builder.build();
    }

    @Override
    public <T> ListenableFuture<T> makeRestCall(StreamResponseHandler.StreamCallback callback, URL url, RestClient.HttpMethod httpMethod, long readTimeout, @Nullable Object requestObject, @Nullable InputStream input, @Nullable Map<String, String> requestHeaders) {
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(httpMethod);

        // Chosen per call, because the handler depends on whether a stream callback was given.
        final ResponseHandler responseHandler = getResponseHandler(callback);

        // Owns the response once it is registered; it is closed either by the completion listener
        // below or by the failure branches.
        final Closer closer = Closer.create();

        try {

            HttpUriRequest request;
            // url.toURI may throw URISyntaxException, which the outer catch maps to a
            // NavCloudConnectionException.
            switch (httpMethod) {
                case GET:
                    request = new HttpGet(url.toURI());
                    break;
                case POST:
                    request = new HttpPost(url.toURI());
                    break;
                case PUT:
                    request = new HttpPut(url.toURI());
                    break;
                case DELETE:
                    request = new HttpDelete(url.toURI());
                    break;
                default:
                    throw new IllegalStateException("Unsupported method: " + httpMethod);
            }

            try {
                byte[] body;
                // Must run before the body is attached: the authenticated paths read the
                // Content-Type header from the request.
                prepareRequest(request, requestHeaders, readTimeout);
                final CloseableHttpResponse httpResponse;
                // A stream takes precedence, so requestObject is ignored whenever input is given.
                // On the authenticated stream path the Content-Type must come from requestHeaders,
                // since nothing else here sets it.
                if (input != null) {
                    // A handler without a session id sends the request unauthenticated.
                    if (authenticationHandler != null && authenticationHandler.getSessionId() != null) {
                        httpResponse = closer.register(issueAuthenticatedRequest(request, input));
                    } else {
                        httpResponse = closer.register(issueRequest(request, input));
                    }
                } else {
                    if (requestObject != null) {
                        // Also sets the Content-Type header that issueAuthenticatedRequest passes
                        // to the handler.
                        body = marshalRequestBody(request, requestObject);
                    } else {
                        body = null;
                    }
                    if (authenticationHandler != null && authenticationHandler.getSessionId() != null) {
                        httpResponse = closer.register(issueAuthenticatedRequest(request, body));
                    } else {
                        httpResponse = closer.register(issueRequest(request, body));
                    }
                }

                // A response without an entity, such as one with no content, hands a null stream
                // to the handler.
                final InputStream responseStream = httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null;
                final ListenableFuture<T> response = responseHandler.processResponse(httpResponse, responseStream);
                // Release the response once it has been processed
                response.addListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Closeables.close(closer, true);
                        } catch (IOException ignored) {
                        }
                    }
                }, context.getExecutorService());

                return response;
            } catch (IOException e) {
                // No listener exists yet on this path, so the response is released here before the
                // exception is rethrown.
                Closeables.close(closer, true);
                throw e;
            } catch (RuntimeException e) {
                Closeables.close(closer, true);
                throw e;
            }

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so this catch must stay before the
            // IOException one to report a timeout rather than a generic connection error.
            throw NavCloudCommunicationException.withCause(new NavCloudConnectionTimeoutException(url), e);
        } catch (IOException e) {
            throw NavCloudCommunicationException.withCause(new NavCloudConnectionException("Error making REST call: " + url), e);
        } catch (URISyntaxException e) {
            throw NavCloudCommunicationException.withCause(new NavCloudConnectionException("Error making REST call: " + url), e);
        }
    }

    private void prepareRequest(HttpUriRequest request, @Nullable Map<String, String> requestHeaders, long readTimeout) {
        // The timeout is later cast to int, hence the range check. For example, 3000000000 fails
        // here with an IllegalArgumentException, which reaches the caller unwrapped after the
        // closer is closed.
        Preconditions.checkArgument(0L <= readTimeout && readTimeout <= Integer.MAX_VALUE, "Timeout must be between 0 and 2147483647 (inclusive).");

        addAcceptHeaderValue(request);

        // A custom config is built only when the timeout differs from the default. With 120000,
        // the socket timeout becomes 120000 while the connect and lease timeouts stay 60000. The
        // cast holds for all four request types created above.
        if (readTimeout != DEFAULT_READ_TIMEOUT_MILLIS) {
            ((HttpRequestBase) request).setConfig(RequestConfig.custom().setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                    .setConnectionRequestTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                    .setSocketTimeout((int) readTimeout).build());
        }

        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                // addHeader appends, so a caller's Accept value adds to the defaults rather than
                // replacing them.
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

    }

    private byte[] marshalRequestBody(HttpRequest request, Object requestBody) {

        // Serialized with the context's Gson and encoded as UTF-8 bytes.
        String jsonString = context.getGson().toJson(requestBody);

        LOGGER.debug("Sending request body:\n{}", jsonString);
        // setHeader replaces any Content-Type the caller supplied in requestHeaders.
        request.setHeader("Content-Type", JSON);

        return jsonString.getBytes(Charsets.UTF_8);
    }

    @VisibleForTesting
    public CloseableHttpResponse issueRequest(HttpUriRequest request, @Nullable byte[] requestBody) throws IOException {
        final CloseableHttpResponse response;
        // Only entity-enclosing requests, here POST and PUT, can carry a body; a body with GET or
        // DELETE throws. A null body sends no entity at all.
        if (requestBody != null && request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
            entityEnclosingRequest.setEntity(new ByteArrayEntity(requestBody));
            response = client.execute(request);
        } else if (requestBody != null) {
            throw new IllegalStateException("Method " + request.getMethod() + " not supporting a request body");
        } else {
            response = client.execute(request);
        }

        return response;
    }

    protected CloseableHttpResponse issueRequest(HttpUriRequest request, InputStream input) throws IOException {
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            throw new IllegalStateException("Method " + request.getMethod() + " not supporting a request body");
        }
        HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;

        // A length of -1 means unknown, so the stream is sent with chunked transfer encoding.
        InputStreamEntity entity = new InputStreamEntity(input, -1);
        entity.setChunked(true);
        entityEnclosingRequest.setEntity(entity);

        return client.execute(request);
    }

    /**
     * JSON and plain text are always accepted, and the authentication handler may append more
     * values, each as a separate Accept header.
     */
    protected void addAcceptHeaderValue(HttpUriRequest request) {
        request.addHeader("Accept", JSON);
        request.addHeader("Accept", TEXT);
        if (authenticationHandler != null) {
            for (String value : authenticationHandler.getExtraAcceptHeaderValues()) {
                request.addHeader("Accept", value);
            }
        }
    }


    private CloseableHttpResponse issueAuthenticatedRequest(HttpUriRequest request, @Nullable byte[] requestBody) throws IOException {

        String contentType;
        // The handler receives a null content type when there is no body.
        if (requestBody == null) {
            contentType = null;
        } else {
            contentType = request.getFirstHeader("Content-Type").getValue();
        }
        HttpClient.ClientParameters parameters;
        // The handler returns headers, which replace existing values of the same name, and the
        // body to send, which may differ from the one passed in.
        parameters = authenticationHandler.processRequest(requestBody, request.getMethod(), request.getURI(), contentType);
        for (Map.Entry<String, String> entry : parameters.getHeaders().entrySet()) {
            request.setHeader(entry.getKey(), entry.getValue());
        }

        return issueRequest(request, parameters.getBody());

    }

    /**
     * The handler signs from method, URI and content type only, because the stream body cannot be
     * read up front. Instead it can transform the bytes as they are written.
     */
    private CloseableHttpResponse issueAuthenticatedRequest(HttpUriRequest request, InputStream input) throws IOException {
        String contentType = request.getFirstHeader("Content-Type").getValue();
        Map<String, String> headers = authenticationHandler.processRequest(request.getMethod(), request.getURI(), contentType);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.setHeader(entry.getKey(), entry.getValue());
        }

        // Checked after the auth headers are set, so a GET or DELETE with a stream fails only at
        // this point.
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            throw new IllegalStateException("Method " + request.getMethod() + " not supporting a request body");
        }

        Closer closer = Closer.create();

        try {
            InputStreamEntity entity = new InputStreamEntity(input, -1) {
                @Override
                public void writeTo(OutputStream outStream) throws IOException {
                    // Let the authentication handler wrap the stream the body is written to
                    outStream = authenticationHandler.convertOutputStream(outStream);
                    super.writeTo(outStream);
                    // Flushing pushes out any bytes the wrapping stream still buffers before the
                    // entity is done.
                    outStream.flush();
                }
            };
            entity.setChunked(true);
            ((HttpEntityEnclosingRequest) request).setEntity(entity);

            return client.execute(request);

        } finally {
            closer.close();
        }
    }

}
