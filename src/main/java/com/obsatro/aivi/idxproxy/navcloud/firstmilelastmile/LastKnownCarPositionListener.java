package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;

/**
 * LastKnownCarPositionListener interface.
 */
public interface LastKnownCarPositionListener {
    /**
     * This method is invoked every time the last known car position is updated or cleared.
     */
    void onLastKnownCarPosition(
            LastKnownCarPositionWrapper lastKnownCarPosition);
}
