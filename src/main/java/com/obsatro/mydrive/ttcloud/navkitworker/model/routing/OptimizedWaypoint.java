package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.google.gson.annotations.Expose;

/**
 * wraps optimized waypoint.
 */
public class OptimizedWaypoint {
    /**
     * Boxed Integer, so an index missing from the response stays null instead of 0. Check for null
     * before unboxing.
     */
    @Expose
    private Integer providedIndex;
    /**
     * Same as providedIndex: null when absent.
     */
    @Expose
    private Integer optimizedIndex;

    /**
     * Gets the provided index.
     *
     * @return The provided index.
     */
    public Integer getProvidedIndex() {
        return providedIndex;
    }

    /**
     * Sets the provided index.
     *
     * @param providedIndex The provided index.
     */
    public void setProvidedIndex(Integer providedIndex) {
        this.providedIndex = providedIndex;
    }

    /**
     * Gets the optimized index
     *
     * @return The optimized index
     */
    public Integer getOptimizedIndex() {
        return optimizedIndex;
    }

    /**
     * Sets the optimized index
     *
     * @param optimizedIndex The optimized index
     */
    public void setOptimizedIndex(Integer optimizedIndex) {
        this.optimizedIndex = optimizedIndex;
    }

    @Override
    public String toString() {
        return "OptimizedWaypoint{"
                + "providedIndex=" + providedIndex
                + ", optimizedIndex=" + optimizedIndex
                + '}';
    }

}
