/*
 * Runs a search through the shared Gson request base but decodes the reply itself. The body text
 * comes from ungzipResponse when isGziped matches the headers, or otherwise from the charset the
 * headers name. It is then parsed into the V2 model that matches the requested class and converted
 * to the common SearchResponse. Decoding and parsing failures are logged and delivered as a
 * ParseError, while successful replies keep the server's cache headers.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.request;

import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obsatro.mydrive.commons.requests.GsonRequest;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponseV2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import nl.sylevia.commons.logging.Logger;

public class SearchV2GsonRequest extends GsonRequest<SearchResponse> {

    private static final String PARAM_KEY_TRAVEL_MODE = "travelMode";
    private static final char PARAMS_PATH_SEPARATOR = '/';

    private static final int BEGINNING_COORDINATE_INDEX = 0;
    private static final int END_COORDINATE_INDEX = 1;

    @Nullable
    private String routeAddress;

    public SearchV2GsonRequest(String url, Class<SearchResponse> clazz,
                               Map<String, String> headers, Map<String, String> params, Response.Listener<SearchResponse> listener, Response.ErrorListener errorListener) {
        super(url, clazz, headers, params, listener, errorListener);
    }

    @Override
    protected Response<SearchResponse> parseNetworkResponse(NetworkResponse response) {
        Response<SearchResponse> result;
        try {
            final String jsonString;
            if (isGziped(response.headers))
                jsonString = ungzipResponse(response);
            else
                jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));

            // The requested class is compared exactly with equals. AddressSearchResponse.class
            // picks AddressSearchResponseV2 and POISearchResponse.class picks POISearchResponseV2,
            // while any other class, SearchResponse itself included, falls through to the generic
            // SearchResponseV2.
            if (getClazz().equals(SearchResponse.AddressSearchResponse.class)) {
                SearchResponseV2.AddressSearchResponseV2 addressSearchResponseV2 = new Gson().fromJson(jsonString, SearchResponseV2.AddressSearchResponseV2.class);
                // The V2 object is not handed out; toSearchResponse converts it, so listeners
                // typed on SearchResponse receive the common model.
                result = Response.success(
                        addressSearchResponseV2.toSearchResponse(),
                        HttpHeaderParser.parseCacheHeaders(response));
            } else if (getClazz().equals(SearchResponse.POISearchResponse.class)) {
                SearchResponseV2.POISearchResponseV2 poISearchResponseV2 = new Gson().fromJson(jsonString, SearchResponseV2.POISearchResponseV2.class);
                result = Response.success(
                        poISearchResponseV2.toSearchResponse(),
                        HttpHeaderParser.parseCacheHeaders(response));
            } else {
                SearchResponseV2 searchResponseV2 = new Gson().fromJson(jsonString, SearchResponseV2.class);
                result = Response.success(
                        searchResponseV2.toSearchResponse(),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so it is caught first
            // here. All three handlers log the same message, which always names SearchResponseV2
            // whatever class was requested, and wrap the cause in a ParseError.
            Logger.d("Error occured for class " + SearchResponseV2.class + ": " + e);
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Logger.d("Error occured for class " + SearchResponseV2.class + ": " + e);
            result = Response.error(new ParseError(e));
        } catch (IOException e) {
            Logger.d("Error occured for class " + SearchResponseV2.class + ": " + e);
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    public void setRouteAddress(String routeAddress) {
        this.routeAddress = routeAddress;
    }

}
