package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.ttcloud.navkitworker.model.request.SearchV2GsonRequest;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps its own header map, which hides the parent's. Search requests carry only Accept-Encoding
 * and no JSON Content-Type, while getDefaultHeaders still returns the parent's map. The map-kit
 * key becomes the parent's key pair, and the search key is kept as a separate pair.
 */
class NavKitWorkerRequesterSearchV2 extends NavKitWorkerRequester {
    /** Helper containing Online Search API key "key=$onlineSearchKey" */
    private final String mPairOnlineSearchApiKey;

    /** List of header parameters required each request */
    private final Map<String, String> mRequestHeaders = new HashMap<>();

    public NavKitWorkerRequesterSearchV2(final Context context, final String mapKitKey, final String onlineSearchKey) {
        super(context, mapKitKey);

        mRequestHeaders.put(HEADER_KEY_ENCODING, HEADER_VALUE_ENCODING);

        // API key and helper
        mPairOnlineSearchApiKey = PARAM_KEY_API_KEY + "=" + onlineSearchKey;
    }

    NavKitWorkerRequesterSearchV2(final Context context) {
        // Both keys come from their lazily loaded holders.
        this(context, NavKitWorkerApiKeyHolder.getInstance().getApiKey(), NavKitWorkerOnlineSearchApiKeyHolder.getInstance().getOnlineSearchApiKey());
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
    final Request<SearchResponse> createAndAddSearchResponseRequest(final String finalUrl,
                               final Class<SearchResponse> clazz,
                               final Response.Listener<SearchResponse> responseListener,
                               final Response.ErrorListener errorListener) {
        // Uses this class's headers, not getDefaultHeaders. The application context must implement
        // VolleyCommunication.
        final SearchV2GsonRequest request = new SearchV2GsonRequest(finalUrl, clazz, mRequestHeaders, null, responseListener, errorListener);
        return ((VolleyCommunication) mApplicationContext).getRequestQueue().add(request);
    }

    /**
     * @return Pair key value api key
     */
    final String getPairOnlineSearchApiKey() {
        return mPairOnlineSearchApiKey;
    }

}
