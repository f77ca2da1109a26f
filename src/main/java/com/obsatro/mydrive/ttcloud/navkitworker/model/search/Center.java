/*
 * Holds a latitude and longitude pair that Gson reads and writes through the @Expose fields. Both
 * values are 0.0 when the JSON leaves them out, and the setters let code build one by hand.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * wraps the centre position of a geometry.
 */
public class Center implements Serializable {
    @Expose
    private double latitude;
    @Expose
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double aLatitude) {
        latitude = aLatitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double aLongitude) {
        longitude = aLongitude;
    }
}
