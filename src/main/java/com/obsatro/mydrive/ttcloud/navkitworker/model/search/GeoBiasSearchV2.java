/*
 * Holds a latitude/longitude pair as public doubles, each 0.0 until set, and prints both in
 * toString.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

/**
 * wraps geobias search response.
 */
public class GeoBiasSearchV2 {
    public double lat;
    public double lon;

    @Override
    public String toString() {
        return "GeoBiasSearchV2{"
                + "lat=" + lat
                + ", lon=" + lon
                + '}';
    }
}
