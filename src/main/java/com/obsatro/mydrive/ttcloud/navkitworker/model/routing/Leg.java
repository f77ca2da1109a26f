package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.google.gson.annotations.Expose;
import com.obsatro.commons.map.NKWPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * wraps route leg.
 */
public class Leg {
    @Expose
    private Summary summary;
    /**
     * Starts as an empty list, so iterating the points of a new leg does not throw.
     */
    @Expose
    private List<NKWPoint> points = new ArrayList<NKWPoint>();

    /**
     * Gets the summary.
     *
     * @return The summary.
     */
    public Summary getSummary() {
        return summary;
    }

    /**
     * Sets the summary.
     *
     * @param summary The summary.
     */
    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    /**
     * Gets the points.
     *
     * @return The points.
     */
    public List<NKWPoint> getNKWPoints() {
        return points;
    }

    /**
     * Sets the points.
     *
     * @param points The points.
     */
    public void setNKWPoints(List<NKWPoint> points) {
        // The list is stored as given, so changes the caller makes to it later are visible here.
        this.points = points;
    }

    @Override
    public String toString() {
        return "Leg{"
                + "summary=" + summary
                + ", points=" + points
                + '}';
    }

}
