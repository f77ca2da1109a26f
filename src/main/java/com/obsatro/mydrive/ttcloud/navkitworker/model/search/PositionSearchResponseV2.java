package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

/**
 * Holds a Position Search API V2.0 response data
 */
public class PositionSearchResponseV2 {
    /**
     * Copied unchanged into the Center of a Poi or Address. A coordinate that is never set stays
     * 0.0.
     */
    public double lat;
    public double lon;

    @Override
    public String toString() {
        return "PositionSearchResponseV2{" +
                "lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}
