package com.obsatro.lbs.sdk.search;

/**
 * Listener interface for search result
 */
public interface SearchListener {

    /**
     * @param result the search result
     * @param payload Additional information provided by the caller to be
     *                informed of when this call is made.
     */
    public void handleSearchResult(SearchResultData result, Object payload);

}
