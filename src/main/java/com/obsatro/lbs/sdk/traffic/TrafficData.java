package com.obsatro.lbs.sdk.traffic;

import java.util.Vector;

/**
 * The traffic incidents of one area, as of one traffic model.
 */
public class TrafficData {

    /** the traffic model id (a number) the incidents belong to */
    public String trafficId;
    public Vector<TrafficPoi> poiList = new Vector<TrafficPoi>();
}
