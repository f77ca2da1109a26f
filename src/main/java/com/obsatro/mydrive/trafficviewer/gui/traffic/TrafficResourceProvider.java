package com.obsatro.mydrive.trafficviewer.gui.traffic;

import android.support.annotation.DrawableRes;
import android.view.View;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.SDKUtils;

/**
 * Interface for providing resources for use by a Traffic Overlay.
 */
public interface TrafficResourceProvider {

    /**
     * Provides the incident's drawable for a zoom level.
     * @param incidentTPOI The incident to provide drawable for
     * @param zoomLevel The zoom level at which the drawable will be used
     * @return The drawable
     */
    @DrawableRes
    int getDrawableForIncident(TrafficPoi incidentTPOI, int zoomLevel);

    /**
     * Creates a View that can be displayed in an info pin balloon.
     * @param incidentTPOI The incident to display information for
     * @param anchor An anchor that will be set by the method to configure the position of the view with respect to the click being done
     * @return The traffic incident View
     */
    View createTrafficBalloon(TrafficPoi incidentTPOI, SDKUtils.PointDouble anchor, int zoomLevel);
}
