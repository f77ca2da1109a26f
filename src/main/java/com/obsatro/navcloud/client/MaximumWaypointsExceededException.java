/*
 * Communication exception that records the server's waypoint limit. The numeric constructor
 * formats the limit into the message, so 25 gives "Maximum number (25) of waypoints exceeded.".
 */
package com.obsatro.navcloud.client;

/**
 * Exception being thrown when the number of waypoints exceeds the allowed maximum.
 */
public class MaximumWaypointsExceededException extends NavCloudCommunicationException {
    private static final long serialVersionUID = 1L;

    private final long maxWaypoints;

    public MaximumWaypointsExceededException(final long maxWaypoints, final int errorCode, final int httpResponseCode) {
        super(String.format("Maximum number (%d) of waypoints exceeded.", maxWaypoints), errorCode, httpResponseCode);
        this.maxWaypoints = maxWaypoints;
    }

    public MaximumWaypointsExceededException(final String reason, final int errorCode, final int httpResponseCode) {
        super(reason, errorCode, httpResponseCode);
        // -1 means the limit is not known when only a reason text is given.
        this.maxWaypoints = -1;
    }

    public long getMaxWaypoints() {
        return this.maxWaypoints;
    }
}
