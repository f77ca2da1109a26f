package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.commons.requests.GsonRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The requester gives public access to volley running requests (to be used by fetcher class)
 *
 */
class NavKitWorkerRequester {

    protected static final String HEADER_KEY_ENCODING = "Accept-Encoding";
    protected static final String HEADER_VALUE_ENCODING = "gzip";
    protected static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    protected static final String HEADER_VALUE_CONTENT_TYPE = "application/json";
    protected static final String PARAM_KEY_API_KEY = "key";

    /** Application-related context. */
    protected final Context mApplicationContext;

    /** Main API key */
    private final String mApiKey;

    /** Helper containing main API key "key=$mApiKey" */
    private final String mPairApiKey;

    /** List of header parameters required each request */
    private final Map<String, String> mRequestHeaders = new HashMap<>();

    // For cancellation
    private boolean mRequestCancelled;

    /** Root URL common for the Online Routing requests. */
    static final String ROOT_URL = "https://api.obsatro.com/";

    /**
     * The application context of the given context must implement VolleyCommunication, since every
     * request method casts it. The pair is built once, e.g. key "abc" gives "key=abc", and a null
     * key gives "key=null".
     */
    NavKitWorkerRequester(Context context, String apiKey) {

        // These headers go on every request built by createAndAddRequest. getDefaultHeaders also
        // shares them by reference with routing requests.
        mRequestHeaders.put(HEADER_KEY_ENCODING, HEADER_VALUE_ENCODING);
        mRequestHeaders.put(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE);

        mApplicationContext = context.getApplicationContext();

        // API key and helper
        mApiKey = apiKey;
        mPairApiKey = PARAM_KEY_API_KEY + "=" + mApiKey;
    }

    NavKitWorkerRequester(Context context) {
        this(context, NavKitWorkerApiKeyHolder.getInstance().getApiKey());
    }

    /**
     * Access any requestQueue instance using {@link VolleyCommunication#getRequestQueue()} from the application context, and start the request
     * based on the parameters given.
     *
     * @param finalUrl
     *            The url to request.
     * @param clazz
     *            The class the response is parsed into.
     * @param responseListener
     *            success listener
     * @param errorListener
     *            error listener
     *
     * @return Returns the request queued in the request queue.
     */
    final <T> Request<T> createAndAddRequest(String finalUrl,
            Class<T> clazz,
            Response.Listener<T> responseListener,
            Response.ErrorListener errorListener) {
        // Sent with no body; the response is parsed into clazz.
        GsonRequest<T> request = new GsonRequest<>(finalUrl, clazz, mRequestHeaders, null, responseListener, errorListener);
        return ((VolleyCommunication) mApplicationContext).getRequestQueue().add(request);
    }

    final <T> Request<T> addRequest(Request<T> request) {
        return ((VolleyCommunication) mApplicationContext).getRequestQueue().add(request);
    }

    /**
     * Cancel-clear all requests in the application request queue associated with the given tag.
     * 
     * @param requestTag
     *            Tag to search in the queue.
     *
     * @return True if something found.
     */
    final boolean clearRequest(final Object requestTag) {
        // Reset first so that a result from an earlier call never leaks into this one. Volley runs
        // the filter over the queued requests inside cancelAll, so the flag is settled on return.
        // Tags compare with equals, so Integer.valueOf(1) matches any other Integer 1. A null tag
        // cancels nothing and returns false.
        mRequestCancelled = false;
        if (requestTag != null) {
            ((VolleyCommunication) mApplicationContext).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    final boolean requestForTag = Objects.equals(request.getTag(), requestTag);
                    if (requestForTag) {
                        mRequestCancelled = true;
                    }
                    return requestForTag;
                }
            });
        }
        return mRequestCancelled;
    }

    /**
     * @return ApiKey
     */
    final String getApiKey() {
        return mApiKey;
    }

    /**
     * @return Pair key value api key
     */
    final String getPairApiKey() {
        return mPairApiKey;
    }

    /**
     *
     * @return default headers
     */
    final Map<String, String> getDefaultHeaders() {
        // The live map is returned, so changes to it affect all later requests from this
        // requester.
        return mRequestHeaders;
    }
}
