package com.obsatro.commons.map;

import com.google.gson.annotations.Expose;

/**
 * A point of a route as the NavKit worker's routing answer gives it ({@code latitude},
 * {@code longitude} in degrees); filled by Gson.
 */
public class NKWPoint {

    @Expose
    private double latitude;
    @Expose
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
