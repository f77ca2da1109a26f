/*
 * Holds the answer to a place search as plain mutable fields: each setter stores its argument with
 * no check, and each getter hands it back. Fields that are never set stay null (the position, the
 * search id and the place list) or 0 (the counts, the seed and the start).
 */
package com.obsatro.lbs.sdk.search;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.List;

/**
 * The answer to a place search.
 */
public class SearchResultData {

    private Coordinates whereLatLon;
    private int noOfResult;
    private int totalNumberOfResults;
    private long seed;
    private int start;
    private String searchId;
    /**
     * Holds the very list passed to setPlaceList, not a copy, so a caller that changes that list
     * afterwards changes what getPlaceList returns.
     */
    private List<PlaceData> placeList;

    public void setWhereLatLon(final Coordinates whereLatLon) {
        this.whereLatLon = whereLatLon;
    }

    public void setNoOfResult(final int noOfResult) {
        this.noOfResult = noOfResult;
    }

    public void setTotalNumberOfResults(final int totalNumberOfResults) {
        this.totalNumberOfResults = totalNumberOfResults;
    }

    public void setSeed(final long seed) {
        this.seed = seed;
    }

    public void setStart(final int start) {
        this.start = start;
    }

    public void setSearchId(final String searchId) {
        this.searchId = searchId;
    }

    public void setPlaceList(final List<PlaceData> placeList) {
        this.placeList = placeList;
    }

    public Coordinates getWhereLatLon() {
        return whereLatLon;
    }

    public int getNoOfResult() {
        return noOfResult;
    }

    public int getTotalNumberOfResults() {
        return totalNumberOfResults;
    }

    public long getSeed() {
        return seed;
    }

    public int getStart() {
        return start;
    }

    public String getSearchId() {
        return searchId;
    }

    public List<PlaceData> getPlaceList() {
        return placeList;
    }
}
