package com.obsatro.commons.map;

import com.obsatro.lbs.sdk.util.Coordinates;

/**
 * Distances and angles on the earth's surface, in metres and degrees.
 */
public final class MapUtils {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private MapUtils() {
    }

    /**
     * Great-circle (haversine) distance between two positions, in metres.
     */
    public static double getDistance(final double lat1, final double lon1,
                                     final double lat2, final double lon2) {
        final double phi1 = Math.toRadians(lat1);
        final double phi2 = Math.toRadians(lat2);
        final double dPhi = Math.toRadians(lat2 - lat1);
        final double dLambda = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Distance in metres from a position to the segment between two other positions: to the
     * foot of the perpendicular when it falls on the segment, else to the nearer end.
     */
    public static double getOrthogonalDistance(final double lat, final double lon,
                                               final double fromLat, final double fromLon,
                                               final double toLat, final double toLon) {
        // local flat projection around the position, in metres
        final double metersPerDegree = Math.toRadians(EARTH_RADIUS_METERS);
        final double cosLat = Math.cos(Math.toRadians(lat));
        final double ax = degreesDiff(fromLon, lon) * cosLat * metersPerDegree;
        final double ay = (fromLat - lat) * metersPerDegree;
        final double bx = degreesDiff(toLon, lon) * cosLat * metersPerDegree;
        final double by = (toLat - lat) * metersPerDegree;
        final double dx = bx - ax;
        final double dy = by - ay;
        final double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : -(ax * dx + ay * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(ax + t * dx, ay + t * dy);
    }

    /**
     * The difference a - b between two angles in degrees, in the range (-180, 180].
     */
    public static double degreesDiff(final double a, final double b) {
        double diff = (a - b) % 360.0;
        if (diff > 180.0) {
            diff -= 360.0;
        } else if (diff <= -180.0) {
            diff += 360.0;
        }
        return diff;
    }

    /**
     * @return whether both positions are known and at most {@code rangeInMeters} apart.
     */
    public static boolean isLocationInRange(final Coordinates first, final Coordinates second,
                                            final int rangeInMeters) {
        return first != null && second != null
                && getDistance(first.getLat(), first.getLon(), second.getLat(), second.getLon()) <= rangeInMeters;
    }
}
