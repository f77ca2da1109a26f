package com.obsatro.lbs.sdk.geolocation;

import java.util.Vector;

/**
 * Receives the result of {@link ReverseGeocoder#reverseGeocode}, on the main thread.
 */
public interface ReverseGeocodeListener {

    /**
     * @param addresses the addresses found, nearest first; empty when there is no address near the position
     * @param payload   what the caller passed along with the request
     */
    void handleReverseGeocode(Vector<ReverseGeocodeData> addresses, Object payload);

    /**
     * The request failed.
     */
    void handleError(Object payload);
}
