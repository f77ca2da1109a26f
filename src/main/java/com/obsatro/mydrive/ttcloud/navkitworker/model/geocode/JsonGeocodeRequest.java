package com.obsatro.mydrive.ttcloud.navkitworker.model.geocode;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

/**
 * A geocoding request whose JSON response is parsed into a {@link GeoResponseWrapper}.
 */
public class JsonGeocodeRequest extends JsonRequest<GeoResponseWrapper> {

    /**
     * @param method        the HTTP method to use
     * @param url           URL to fetch the JSON at
     * @param requestBody   JSON string to post
     * @param listener  Listener to receive the parsed response
     * @param errorListener Error listener.
     */
    public JsonGeocodeRequest(int method, String url, String requestBody,
                              Response.Listener<GeoResponseWrapper> listener,
                              Response.ErrorListener errorListener) {
        // The request body is sent as the JSON payload of the call.
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * The body is decoded with the charset from the Content-Type header. The cache entry comes
     * from the response headers.
     */
    @Override
    protected Response<GeoResponseWrapper> parseNetworkResponse(NetworkResponse response) {
        Response<GeoResponseWrapper> result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            GeoResponseWrapper wrapper = getGeoResponseWrapper(jsonString);
            result = Response.success(wrapper, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    private GeoResponseWrapper getGeoResponseWrapper(final String response) {
        // A plain Gson instance does not check @Expose, so every field is read from the JSON.
        Gson gson = new Gson();

        return gson.fromJson(response, GeoResponseWrapper.class);
    }

}
