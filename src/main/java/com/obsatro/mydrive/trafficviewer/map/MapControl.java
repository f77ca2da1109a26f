/*
 * Declares the map operations callers use: resetting a marker from a Bundle, removing a marker of
 * a given type, and animating to one, optionally with a duration.
 */
package com.obsatro.mydrive.trafficviewer.map;

import android.os.Bundle;

import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;

public interface MapControl {
    void resetMarker(Bundle bundle);
    void removeMarker(GenericPointMarker markerType);
    void animateTo(GenericPointMarker markerType);
    void animateTo(GenericPointMarker markerType, long animationDuration);
}
