package com.obsatro.lbs.sdk.traffic;

import com.obsatro.lbs.sdk.util.Coordinates;

/**
 * A traffic incident, or a cluster of incidents, on the map.
 */
public class TrafficPoi {

    /** 0..11: the kind of incident (jam, accident, road works, ...) */
    public int iconCategory;
    /** 0..4: the size of the delay */
    public int trafficType;
    public Coordinates poiPosition;
    public String incidentDescription;
    /** in metres */
    public int incidentLength;
    /** in seconds; below 0 when unknown */
    public int incidentDelay = -1;
    /** the number of incidents this one stands for when it is a cluster, else 0 */
    public int clusterSize;

    public boolean isCluster() {
        return clusterSize > 0;
    }
}
