package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * wraps a calculated route.
 */
public class Route {
    @Expose
    private Summary summary;
    @Expose
    private List<Leg> legs = new ArrayList<Leg>();

    /**
     * Gets the summary.
     *
     * @return The summary.
     */
    public Summary getSummary() {
        return summary;
    }

    /**
     * Gets the legs.
     *
     * @return The legs.
     */
    public List<Leg> getLegs() {
        return legs;
    }

    @Override
    public String toString() {
        return "Route{"
                + "summary=" + summary
                + ", legs=" + legs
                + '}';
    }
}
