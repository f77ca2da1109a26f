/*
 * Normalises two corners into north and south bounds by taking the larger and smaller latitude,
 * while longitudes are kept as given: west from upperLeft, east from lowerRight.
 */
package com.obsatro.lbs.sdk.util;

/**
 * A latitude/longitude box, given by two opposite corners.
 */
public class CoordinatesBox {

    public double latitudeNorth;
    public double latitudeSouth;
    public double longitudeEast;
    public double longitudeWest;

    public CoordinatesBox(final Coordinates upperLeft, final Coordinates lowerRight) {
        latitudeNorth = Math.max(upperLeft.latitude, lowerRight.latitude);
        latitudeSouth = Math.min(upperLeft.latitude, lowerRight.latitude);
        longitudeWest = upperLeft.longitude;
        longitudeEast = lowerRight.longitude;
    }
}
