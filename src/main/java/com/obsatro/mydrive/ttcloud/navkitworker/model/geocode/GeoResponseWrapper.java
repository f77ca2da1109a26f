/*
 * Holds a Gson-parsed geocoding reply: an optional summary plus a list of results, of which only
 * the first entry supplies the coordinates.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.geocode;

import com.google.gson.annotations.Expose;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SummarySearchV2;

import java.util.ArrayList;
import java.util.List;

public class GeoResponseWrapper {

    @Expose
    private SummarySearchV2 summary;

    @Expose
    private List<GeoResult> results = new ArrayList<>();

    public List<GeoResult> getGeoResult() {
        return results;
    }

    /**
     * An empty result list means no match; check this before getLatitude or getLongitude, which
     * read index 0 and throw IndexOutOfBoundsException on an empty list.
     */
    public boolean isNotValid() {
        return results.isEmpty();
    }

    public Double getLatitude() {
        return results.get(0).getLatitude();
    }

    public Double getLongitude() {
        return results.get(0).getLongitude();
    }

}
