package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;

/**
 * Implementation of a Search API response data.
 */

public class SearchResponse {

    @Expose
    private Matches matches;

    /**
     * Subclass of the SearchResponse object to confirm it is an address search response
     */
    public static class AddressSearchResponse extends SearchResponse {
        public AddressSearchResponse() {
            searchType = SearchQueryBuilder.SearchType.Address;
        }
    }

    /**
     * Subclass of the SearchResponse object to confirm it is an POI search response
     */
    public static class POISearchResponse extends SearchResponse {
        public POISearchResponse() {
            searchType = SearchQueryBuilder.SearchType.Poi;
        }
    }

    /**
     * Created on first access, so callers, clear and isEmpty never see null matches.
     */
    @NonNull
    public Matches getMatches() {
        if (matches == null) {
            matches = new Matches();
        }
        return matches;
    }

    public void clear() {
        getMatches().getAddresses().clear();
        getMatches().getPois().clear();
    }

    public boolean isEmpty() {
        return getMatches().getAddresses().isEmpty() && getMatches().getPois().isEmpty();
    }

    /**
     * The field initializer runs before a subclass constructor body, so the Address or Poi value
     * set there replaces All.
     */
    protected SearchQueryBuilder.SearchType searchType = SearchQueryBuilder.SearchType.All;

    public SearchQueryBuilder.SearchType getSearchType() { return searchType; }


    @Override
    public String toString() {
        // Prints the field directly, so matches shows null until getMatches has been called.
        return "SearchResponse{" +
                "matches=" + matches +
                ", searchType=" + searchType +
                '}';
    }
}
