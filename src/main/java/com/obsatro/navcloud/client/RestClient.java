package com.obsatro.navcloud.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.obsatro.navcloud.client.http.ApacheHttpClient;
import com.obsatro.navcloud.client.http.HttpClient;
import com.obsatro.navcloud.client.http.HttpURLConnectionClient;
import com.obsatro.navcloud.client.security.AuthenticationHandler;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Runs calls built with RestCall over one HttpClient, either blocking until the response arrives
 * or streaming through a callback.
 */
@ParametersAreNonnullByDefault
public class RestClient {
    public enum HttpMethod {
        GET, PUT, POST, DELETE;
    }

    private final RestClientContext context;
    private final URL serverUrl;

    protected final HttpClient httpClient;


    @VisibleForTesting
    RestClient(RestClientContext context, URL serverUrl, boolean useApacheHttpClient, @Nullable AuthenticationHandler authenticationHandler) {
        this.context = Preconditions.checkNotNull(context);
        this.serverUrl = Preconditions.checkNotNull(serverUrl);
        if (useApacheHttpClient) {
            this.httpClient = new ApacheHttpClient(context, authenticationHandler);
        } else {
            this.httpClient = new HttpURLConnectionClient(context, authenticationHandler);
        }
    }

    protected final Gson getGson() {
        return context.getGson();
    }

    /**
     * Invoke a REST call and parse response to an object of given class
     *
     * @param call the call to perform
     * @param responseParser parser to create object from the given response stream.
     * @param responseClass class of returned object
     * @throws NavCloudAuthorizationException Thrown when SEMI/SECURE is enabled and REST call was not authorized.
     * @throws NavCloudCommunicationException Thrown if an error occurred while contacting NavCloud server.
     *          If NavCloud server returned an error it will be wrapped in a NavCloudCommunicationException
     */
    public <T> T makeRestCall(RestCall call, ResponseParser responseParser, Class<T> responseClass) {
        // Status checking and error mapping happen in the parser. This method only waits for the
        // response.
        return responseParser.parseResponse(makeRestCall(call), responseClass);
    }

    /**
     * Invoke a REST call and parse response to an object of given generic type
     *
     * @param call the call to perform
     * @param responseParser parser to create object from the given response stream.
     * @param responseType type of returned object
     * @throws NavCloudAuthorizationException Thrown when SEMI/SECURE is enabled and REST call was not authorized.
     * @throws NavCloudCommunicationException Thrown if an error occurred while contacting NavCloud server.
     *          If NavCloud server returned an error it will be wrapped in a NavCloudCommunicationException
     */
    public <T> T makeRestCall(RestCall call, ResponseParser responseParser, Type responseType) {
        return responseParser.parseResponse(makeRestCall(call), responseType);
    }

    /**
     * Invoke a REST call and wait for the server response.
     *
     * @param call the call to perform
     * @throws NavCloudCommunicationException Thrown if an error occurred while contacting NavCloud server.
     */
    public ServerResponse makeRestCall(RestCall call) {
        // Blocks the calling thread until the future completes. Failures are mapped in unwrap.
        Future<ServerResponse> future = httpClient.makeRestCall(
                getUrl(call),
                call.getMethod(),
                call.getReadTimeout(),
                call.getBody(),
                call.getInput(),
                call.getHeaders());
        return unwrap(future);
    }
    
    /**
     *  Make a REST call that calls a streaming server endpoint and handles the
     * stream response in a non-blocking fashion.
     * 
     * This method returns immediately, the consumer is notified of events such
     * as data arrival or failure via a callback.
     * 
     * @param call
     * @param callback the callback to notify.
     * @return a Future object that allows the caller to monitor the task.
     */
    public ListenableFuture<?> makeRestCall(RestCall call, StreamResponseHandler.StreamCallback callback) {
        // Returns without waiting. Data and failures reach the caller through the callback, not
        // through the return value.
        return httpClient.makeRestCall(callback, getUrl(call), call.getMethod(), call.getReadTimeout(), call.getBody(), call.getInput(), call.getHeaders());
    }


	/**
	 * Resolution order: an explicit URL wins, then an alternative server path, then the resource's
	 * default path. A call must have either a URL or a resource, otherwise getResource() is null
	 * here.
	 */
	private URL getUrl(RestCall call) {
		URL url;
        if (call.getUrl() != null) {
            url = call.getUrl();
        } else if(call.getAlternativeServerPath() != null){
            url = call.getResource().getResourceUrlWithAlternativePath(serverUrl, call.getAlternativeServerPath());
        } else {
			// getResourceUrl uses serverUrl's own path as the prefix.
			url = call.getResource().getResourceUrl(serverUrl);
		}
		return url;
	}

    /**
     * Unwrap given future by getting its value. If unwrap fails it maps exceptions to RuntimeExceptions
     * 
     * @param futureResponse future response
     * @return server response
     * @throws NavCloudCommunicationException If future fails we will just mark it as communication exception
     */
    protected static ServerResponse unwrap(Future<ServerResponse> futureResponse) {
        try {
            return futureResponse.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw NavCloudCommunicationException.withCause(new NavCloudCommunicationException("Interrupted while communicating with server."), e);
        } catch (ExecutionException e) {
            // Wraps the ExecutionException itself, so the real failure is its cause.
            throw NavCloudCommunicationException.withCause(new NavCloudCommunicationException("Unexpected exception"), e);
        }
    }

}
