/*
 * One geocoding match as Gson fills it: address, id, score and type, plus a position whose lat and
 * lon back both coordinate getters and toString.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.geocode;

import com.google.gson.annotations.Expose;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.AddressSearchResponseV2;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.PositionSearchResponseV2;

public class GeoResult {

    @Expose
    private AddressSearchResponseV2 address;

    @Expose
    private String id;

    @Expose
    private PositionSearchResponseV2 position;

    @Expose
    private Double score;

    @Expose
    private String type;

    public Double getLatitude() {
        return position.lat;
    }

    public Double getLongitude() {
        return position.lon;
    }

    /**
     * Prints only the two coordinates, so lat 52.3 and lon 4.9 give the text
     * GeoResult{(52.3)(4.9).
     */
    @Override
    public String toString() {
        return "GeoResult{" +
                "(" + position.lat + ")" +
                "(" + position.lon + ")";
    }
}
