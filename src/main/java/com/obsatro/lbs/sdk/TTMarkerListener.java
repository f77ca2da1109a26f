package com.obsatro.lbs.sdk;

import android.view.View;

public interface TTMarkerListener {

    void markerTapEvent(TTMarker marker);

    void balloonTapEvent(TTMarker marker);

    /**
     * @return the balloon view to show for the marker, or null for none
     */
    View onCreateBalloonView(TTMarker marker);
}
