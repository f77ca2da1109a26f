/*
 * Pairs of x and y offsets, 0.5/1.0 and 0.5/0.5, each built once as a point; getValue always
 * returns that same instance.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import com.obsatro.lbs.sdk.util.SDKUtils;

public enum MarkerOffset
{
    MARKER_OFFSET_CENTER_BOTTOM(0.5, 1.0),
    MARKER_OFFSET_CENTER(0.5, 0.5);


    private final SDKUtils.PointDouble mPoint;

    MarkerOffset(final double x, final double y)
    {
        this.mPoint = new SDKUtils.PointDouble(x, y);
    }


    public SDKUtils.PointDouble getValue()
    {
        return mPoint;
    }
}
