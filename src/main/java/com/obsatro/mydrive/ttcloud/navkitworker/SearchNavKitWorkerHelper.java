/*
 * Builds online search requests, version 2: it fills a query builder made by
 * SearchQueryBuilderFactory and hands the built URL, a response class and the two listeners to
 * NavKitWorkerRequesterSearchV2, then returns the request that requester creates. The two
 * fetchSearchResults overloads differ only in whether the user's location is sent as the search
 * center. Both set the result cap the same way: the base cap, doubled when the trimmed query is
 * exactly three characters. Both pick the response class from the search type, so the parsed
 * result matches the kind of search asked for.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "SearchNavKitWorkerHelper")
public class SearchNavKitWorkerHelper {

    /**
     * Base result cap. A query such as "abc" raises it to 40 in both fetch methods.
     */
    private static final int MAX_SEARCH_RESULTS = 20;

    private final Context mContext;
    private final NavKitWorkerRequesterSearchV2 mNavKitWorkerRequester;


    public SearchNavKitWorkerHelper(Context context) {
        mContext = context;
        mNavKitWorkerRequester = new NavKitWorkerRequesterSearchV2(context);
    }

    /**
     * Package-private constructor that takes the requester from the caller instead of building one
     * from the context.
     */
    SearchNavKitWorkerHelper(Context context, NavKitWorkerRequesterSearchV2 navKitWorkerRequester) {
        mContext = context;
        mNavKitWorkerRequester = navKitWorkerRequester;
    }

    public static int getMaxSearchResults() {
        return MAX_SEARCH_RESULTS;
    }

    /**
     * Searches without a center, so the World area type preset by the factory stays in force.
     * query must be non-null because it is trimmed. An empty query encodes to an empty string, and
     * build() then throws SearchQueryBuilderException before any request exists.
     */
    public Request<SearchResponse> fetchSearchResults(String query, Response.Listener<SearchResponse> successListener,
                                                      Response.ErrorListener errorListener, SearchQueryBuilder.SearchType searchType) {

        Logger.i("fetchSearchResults, query = '%s', no user location defined", query);

        int maxResults = getMaxSearchResults();
        // The length is checked after trimming, so " abc " counts as three characters and gets 40,
        // while "ab c" counts as four and keeps 20.
        if (query.trim().length() == 3) {  // Three-character queries request twice the usual number of results
            maxResults = maxResults * 2;
        }

        Class responseClass = getResponseType(searchType);
        // build() validates and assembles the URL at once, so a builder error is thrown here
        // rather than reaching errorListener.
        return mNavKitWorkerRequester.createAndAddSearchResponseRequest(
                SearchQueryBuilderFactory.createSearchQueryBuilderWithoutCenterWithVersion(2)
                        .setKey(mNavKitWorkerRequester.getPairOnlineSearchApiKey())
                        .setQuery(query)
                        .setSearchType(searchType)
                        .setMaxResults(maxResults)
                        .setLanguage(mContext.getString(R.string.tt_mobile_nkw_language))
                        .build(),
                responseClass,
                successListener,
                errorListener);
    }

    /**
     * userLocation is dereferenced in the log call, so null fails at once. Its coordinates become
     * the builder's center, which the version-2 URL sends as separate lat and lon parameters.
     */
    public Request<SearchResponse> fetchSearchResults(String query, Location userLocation,
                                                      Response.Listener<SearchResponse> successListener,
                                                      Response.ErrorListener errorListener,
                                                      SearchQueryBuilder.SearchType searchType) {

        Logger.i("fetchSearchResults, query = '%s', user location ='%s'", query, userLocation.getLatitude() + "," + userLocation.getLongitude());

        int maxResults = getMaxSearchResults();
        if (query.trim().length() == 3) {  // Three-character queries request twice the usual number of results
            maxResults = maxResults * 2;
        }

        Class responseClass = getResponseType(searchType);
        return mNavKitWorkerRequester.createAndAddSearchResponseRequest(
                SearchQueryBuilderFactory.createSearchQueryBuilderWithoutCenterWithVersion(2)
                        .setKey(mNavKitWorkerRequester.getPairOnlineSearchApiKey())
                        .setQuery(query)
                        .setCenter(new NKWLatLong(userLocation.getLatitude(), userLocation.getLongitude()))
                        .setSearchType(searchType)
                        .setMaxResults(maxResults)
                        .setLanguage(mContext.getString(R.string.tt_mobile_nkw_language))
                        .build(),
                responseClass,
                successListener,
                errorListener);
    }


    /**
     * Address and PointAddress both parse as AddressSearchResponse, and Poi as POISearchResponse.
     * All and PointAddressAndPoi fall through to the base SearchResponse. A null searchType throws
     * NullPointerException at the switch.
     */
    @NonNull
    private static Class getResponseType(SearchQueryBuilder.SearchType searchType) {
        Class responseClass;

        switch (searchType) {
            case Address:
                responseClass = SearchResponse.AddressSearchResponse.class;
                break;

            case Poi:
                responseClass = SearchResponse.POISearchResponse.class;
                break;

            case PointAddress:
                responseClass = SearchResponse.AddressSearchResponse.class;
                break;

            default: {
                responseClass = SearchResponse.class;
                break;
            }
        }
        return responseClass;
    }


}
