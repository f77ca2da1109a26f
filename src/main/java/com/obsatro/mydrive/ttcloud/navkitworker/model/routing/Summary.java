package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.google.gson.annotations.Expose;

/**
 * wraps route or leg summary.
 */
public class Summary {
    @Expose
    private Integer lengthInMeters;
    @Expose
    private Integer travelTimeInSeconds;
    @Expose
    private Integer trafficDelayInSeconds;
    @Expose
    private String departureTime;
    @Expose
    private String arrivalTime;

    /**
     * Gets the length in meters.
     *
     * @return The length in meters.
     */
    public Integer getLengthInMeters() {
        return lengthInMeters;
    }

    /**
     * Gets the travel time in seconds.
     *
     * @return The travel time in seconds.
     */
    public Integer getTravelTimeInSeconds() {
        return travelTimeInSeconds;
    }

    /**
     * Gets the traffic delay in seconds.
     *
     * @return The traffic delay in seconds.
     */
    public Integer getTrafficDelayInSeconds() {
        return trafficDelayInSeconds;
    }

    /**
     * Gets the departure time.
     *
     * @return The departure time, ISO 8601.
     */
    public String getDepartureTime() {
        return departureTime;
    }

    /**
     * Gets the arrival time.
     *
     * @return The arrival time, ISO 8601.
     */
    public String getArrivalTime() {
        return arrivalTime;
    }

    @Override
    public String toString() {
        return "Summary{"
                + "lengthInMeters=" + lengthInMeters
                + ", travelTimeInSeconds=" + travelTimeInSeconds
                + ", trafficDelayInSeconds=" + trafficDelayInSeconds
                + ", departureTime='" + departureTime + '\''
                + ", arrivalTime='" + arrivalTime + '\''
                + '}';
    }
}
