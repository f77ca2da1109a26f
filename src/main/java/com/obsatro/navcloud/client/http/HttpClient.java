package com.obsatro.navcloud.client.http;

import com.google.common.net.MediaType;
import com.google.common.util.concurrent.ListenableFuture;
import com.obsatro.navcloud.client.JsonResponseHandler;
import com.obsatro.navcloud.client.ResponseHandler;
import com.obsatro.navcloud.client.RestClient;
import com.obsatro.navcloud.client.RestClientContext;
import com.obsatro.navcloud.client.StreamResponseHandler;
import com.obsatro.navcloud.client.security.AuthenticationHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Interface for HTTP clients.
 *
 * @see RestClient
 */
public interface HttpClient {


    /**
     * The text content type.
     */
    String TEXT = MediaType.PLAIN_TEXT_UTF_8.toString();

    /**
     * The JSON content type.
     */
    String JSON = MediaType.JSON_UTF_8.toString();

    /**
     * The default connect timeout, in milliseconds.
     */
    int DEFAULT_CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * The default read timeout, in milliseconds.
     */
    int DEFAULT_READ_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * Make a REST call that uses the given arguments.
     *
     * @param callback       the stream callback. Can be {@code null}.
     * @param url            the URL of the resource.
     * @param httpMethod     the HTTP method to use.
     * @param readTimeout    the timeout in milliseconds.
     * @param requestObject  the request object. Can be {@code null}.
     * @param input          the request body stream. Can be {@code null}.
     * @param requestHeaders the request headers. Can be {@code null}.
     * @param <T>            the domain object type that this call will return.
     * @return the response.
     */
    <T> ListenableFuture<T> makeRestCall(StreamResponseHandler.StreamCallback callback, URL url, RestClient.HttpMethod httpMethod, long readTimeout, @Nullable Object requestObject, @Nullable InputStream input, @Nullable Map<String, String> requestHeaders);

    <T> ListenableFuture<T> makeRestCall(URL url, RestClient.HttpMethod httpMethod, long readTimeout, @Nullable Object requestObject, @Nullable InputStream input, @Nullable Map<String, String> requestHeaders);

    /**
     * Class holding all parameters necessary to make an authenticated request.
     */
    class ClientParameters {

        private final Map<String, String> headers;
        @Nullable
        private final byte[] body;

        /**
         * Constructor.
         *
         * @param headers the headers.
         * @param body    the body.
         */
        public ClientParameters(Map<String, String> headers, @Nullable byte[] body) {
            this.headers = headers;
            // The body is copied on the way in; null stays null. The header map is kept as given,
            // so later changes by the caller show through.
            this.body = body == null ? null : body.clone();
        }

        /**
         * Get the headers.
         *
         * @return the headers.
         */
        public Map<String, String> getHeaders() {
            // Returns the stored map itself; ApacheHttpClient copies each entry onto the request.
            return headers;
        }

        /**
         * Get the body.
         *
         * @return the body.
         */
        @Nullable
        public byte[] getBody() {
            // Each call returns a fresh copy, so callers cannot change the stored body.
            return body == null ? null : body.clone();
        }
    }

    /**
     * Base class for {@code HttpClient} implementations.
     */
    abstract class BaseHttpClient implements HttpClient {

        final RestClientContext context;
        /**
         * Null means requests are sent without authentication; every use is guarded by a null
         * check.
         */
        @Nullable
        final AuthenticationHandler authenticationHandler;

        /**
         * Constructor.
         *
         * @param context       the client context.
         * @param authenticationHandler used to authenticate requests, may be {@code null} to indicate no authentication must be performed
         */
        BaseHttpClient(RestClientContext context, @Nullable AuthenticationHandler authenticationHandler) {
            this.context = context;
            this.authenticationHandler = authenticationHandler;
        }

        /**
         * {@inheritDoc}
         *
         * @param url            {@inheritDoc}
         * @param httpMethod     {@inheritDoc}
         * @param readTimeout    {@inheritDoc}
         * @param requestObject  {@inheritDoc}
         * @param input          {@inheritDoc}
         * @param requestHeaders {@inheritDoc}
         */
        @Override
        public <T> ListenableFuture<T> makeRestCall(URL url, RestClient.HttpMethod httpMethod, long readTimeout, @Nullable Object requestObject, @Nullable InputStream input, @Nullable Map<String, String> requestHeaders) {
            // A null callback makes getResponseHandler pick the handler variant without a
            // callback.
            return makeRestCall(null, url, httpMethod, readTimeout, requestObject, input, requestHeaders);
        }


        /**
         * Get the {@link ResponseHandler} from the {@link AuthenticationHandler}, or a plain JSON response handler
         * if there is no authentication handler.
         *
         * @return the response handler
         */
        ResponseHandler getResponseHandler(@Nullable StreamResponseHandler.StreamCallback callback) {
            final ResponseHandler responseHandler;
            // The callback is used only with an authentication handler. Without one it is ignored
            // and plain JSON handling applies.
            if (authenticationHandler != null && callback != null) {
                responseHandler = authenticationHandler.getResponseHandler(context.getGson(), callback);
            } else if (authenticationHandler != null) {
                responseHandler = authenticationHandler.getResponseHandler(context.getGson());
            } else {
                // A new handler is built for each call.
                responseHandler = new JsonResponseHandler(context.getGson());
            }
            return responseHandler;
        }
    }


}
