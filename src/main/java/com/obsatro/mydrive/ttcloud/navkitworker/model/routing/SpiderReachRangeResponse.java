/*
 * Holds a reach-range result as a list of coordinates plus a separate center coordinate, both set
 * and read through plain accessors; only the points list is printed by toString.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.List;

/**
 * wraps spider reach range response.
 */
public class SpiderReachRangeResponse {
    private List<Coordinates> mPoints;
    private Coordinates mCenter;

    /**
     * Gets the points.
     *
     * @return The points.
     */
    public List<Coordinates> getPoints() {
        return mPoints;
    }

    /**
     * Sets the points.
     *
     * @param points The points.
     */
    public void setPoints(List<Coordinates> points) {
        mPoints = points;
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder(32);
        stringBuilder.append("SpiderReachRangeResponse:\n").append("{\n");
        // Iterates mPoints directly, so setPoints must have been given a non-null list first; each
        // point goes on its own line using its own toString.
        for (final Coordinates point : mPoints) {
            stringBuilder.append(point).append('\n');
        }
        stringBuilder.append("}\n");
        return stringBuilder.toString();
    }

    public Coordinates getCenter() {
        return mCenter;
    }

    public void setCenter(Coordinates center) {
        mCenter = center;
    }

}
