/*
 * Receives each tapped map point marker, one GenericPointMarker per call.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;

public interface MarkerCallback {
    void markerTapped(GenericPointMarker marker);
}
