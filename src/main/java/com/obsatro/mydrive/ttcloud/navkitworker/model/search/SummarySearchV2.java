/*
 * Public fields hold the query text and the result count. toString prints the query unquoted, so a
 * null query shows as null.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

/**
 * Summary of a Search API V2.0 response.
 */
public class SummarySearchV2 {
    public String query;
    public int numResults;

    @Override
    public String toString() {
        return "SummarySearchV2{" +
                "query=" + query +
                ", numResults=" + numResults +
                '}';
    }
}
