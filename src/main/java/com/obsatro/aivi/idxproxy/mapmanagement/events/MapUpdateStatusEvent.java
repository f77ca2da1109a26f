/*
 * Carries one of two update states; the field is package-visible and not final, so code in the
 * same package may reassign it.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.events;

public class MapUpdateStatusEvent {
    public enum MapUpdateStatus {
        kIdle,
        kUpdateCatalogInProgress
    }

    MapUpdateStatus mMapUpdateStatus;

    public MapUpdateStatusEvent(MapUpdateStatus mapUpdateStatus) {
        mMapUpdateStatus = mapUpdateStatus;
    }

    public MapUpdateStatus getMapUpdateStatus() {
        return mMapUpdateStatus;
    }
}
