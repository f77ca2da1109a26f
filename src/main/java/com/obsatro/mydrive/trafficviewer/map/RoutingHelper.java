/*
 * Tracks a vehicle's progress along a precalculated route and decides when the fix has left it.
 * Each call to setCurrentLocation first advances the route's current index with
 * updateCurrentRouteStatus, then measures the fix's distance to the segment ending at that index
 * and reports whether a reroute is needed. The route object holds the current index and receives
 * each update, and the helper keeps the previous fix as a fallback heading source. Both steps run
 * while holding the helper's own lock, so concurrent fixes are handled one at a time.
 */
package com.obsatro.mydrive.trafficviewer.map;

import android.location.Location;
import android.util.Log;

import com.obsatro.commons.map.MapUtils;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.List;

public class RoutingHelper {

    private static final String     TAG = RoutingHelper.class.getCanonicalName();

    /**
     * Tolerance used when the fix reports no accuracy.
     */
    private static final float      POSITION_TOLERANCE = 60f;

    private MapViewModel            mViewModel;
    private CalculateRouteResponse  mRoute;
    private Location                mLastFixedLocation;

    public RoutingHelper(MapViewModel viewModel, CalculateRouteResponse route) {
        mViewModel = viewModel;
        mRoute = route;
    }

    /**
     * Returns true when the fix is off the route. The tolerance is 30 plus the reported accuracy,
     * for example 20 gives 50 and a reroute threshold of 85 (1.7 times the tolerance).
     */
    public boolean setCurrentLocation(Location currentLocation){
        float posTolerance = currentLocation.hasAccuracy() ? 30f + currentLocation.getAccuracy() : POSITION_TOLERANCE;
        boolean reroute = false;
        Location endPoint;
        synchronized (this) {
            // Advancing first means the off-route check below measures against the segment the
            // vehicle has just been matched to.
            updateCurrentRouteStatus(currentLocation, posTolerance);
            final List<Location> routeNodes = mRoute.getImmutableAllLocations();
            int currentRoute = mRoute.getCurrentRoute();

            // At index 0 there is no segment ending at the current node yet, so no reroute is ever
            // reported.
            if(currentRoute > 0) {
                double correlationDistance = getOrthogonalDistance(currentLocation,
                        routeNodes.get(currentRoute - 1),
                        routeNodes.get(currentRoute));
                if(correlationDistance > posTolerance*1.7) {
                    reroute = true;
                    Log.i(TAG, "Recalculate route, because correlation  : " + correlationDistance);
                }
            }

            // Saved after the check so that the next call can derive a heading from this fix when
            // the fix has no bearing.
            mLastFixedLocation = currentLocation;
        }
        if(reroute) {
            endPoint = mRoute.getImmutableAllLocations().get(mRoute.getImmutableAllLocations().size() - 1);
            return true;
        }
        return false;
    }


    /**
     * Advances the current route position to the nearest on-route point based on the current position.
     */
    private void updateCurrentRouteStatus(Location currentLocation, float posTolerance) {
        final List<Location> routeNodes = mRoute.getImmutableAllLocations();
        int currentRoutePosition = mRoute.getCurrentRoute();
        // Required because the loop reads the node after the candidate, which only exists while
        // the index is below size minus 1.
        if (currentRoutePosition >= routeNodes.size() - 1 )
            return;

        boolean newRoutePointFound;
        do {
            newRoutePointFound = false;
            // Distance to the current node, replaced by the distance to the segment that ends at
            // it once such a segment exists.
            double minimalDistance = currentLocation.distanceTo(routeNodes.get(currentRoutePosition));
            if (currentRoutePosition > 0) {
                minimalDistance = getOrthogonalDistance(currentLocation,
                        routeNodes.get(currentRoutePosition - 1),
                        routeNodes.get(currentRoutePosition));
            }

            int lookAhead;
            // Far from the route, a longer window of 15 segments lets the match jump further ahead
            // than the usual 8.
            if (minimalDistance >= 250)
                lookAhead = 15;
            else lookAhead = 8;

            int newCurrentPosition = lookAheadFindMinOrthogonalDistance(currentLocation,
                    routeNodes,
                    currentRoutePosition,
                    lookAhead);
            // The candidate index is at most size minus 2, because the search tests at least one
            // segment when the index is below size minus 1, so the node after it exists.
            double distanceNext = getOrthogonalDistance(currentLocation,
                    routeNodes.get(newCurrentPosition),
                    routeNodes.get(newCurrentPosition + 1));

            // Near the route, the candidate must be closer or within 10. It wins outright when the
            // fix is outside tolerance of the current segment; otherwise it wins only if the
            // heading agrees better with the candidate segment's direction than with the direction
            // to the current node.
            if (minimalDistance < 250) {
                if (distanceNext < minimalDistance || distanceNext < 10) {
                    if (minimalDistance > posTolerance) {
                        newRoutePointFound = true;
                        Log.d(TAG, "Processed by distance : " + distanceNext + " " + minimalDistance);

                    } else {
                        // A heading comes from the fix's bearing or, failing that, from the
                        // bearing from the previous fix to this one; with neither available the
                        // index is not advanced here.
                        if (currentLocation.hasBearing() || mLastFixedLocation != null) {
                            float bearingDelta = currentLocation.bearingTo(routeNodes.get(currentRoutePosition));
                            float bearingForfuture = routeNodes.get(newCurrentPosition).bearingTo(routeNodes.get(newCurrentPosition + 1));
                            float bearing;
                            if (currentLocation.hasBearing()) {
                                bearing = currentLocation.getBearing();
                            } else {
                                bearing = mLastFixedLocation.bearingTo(currentLocation);
                            }

                            double deltaAngle = Math.abs(MapUtils.degreesDiff(bearing, bearingDelta));
                            double deltaAngleForward = Math.abs(MapUtils.degreesDiff(bearing, bearingForfuture));
                            if (deltaAngle > deltaAngleForward) {
                                newRoutePointFound = true;
                                Log.d(TAG, "Processed point bearing deltas : " + deltaAngle + " " + deltaAngleForward);
                            }
                        }
                    }
                }
            } else if (distanceNext < minimalDistance) {
                newRoutePointFound = true;
                Log.d(TAG, "Processed by distance : (new) " + distanceNext + " (old) " + minimalDistance);
            }

            if (newRoutePointFound) {
                // Moves to the end node of the candidate segment and stores it on the route, so
                // the next pass and the reroute check both use it.
                currentRoutePosition = newCurrentPosition + 1;
                mRoute.updateCurrentRoute(currentRoutePosition);
            }
        } while (newRoutePointFound && currentRoutePosition < routeNodes.size() - 1);
    }

    private static double getOrthogonalDistance(Location loc, Location from, Location to) {
        return MapUtils.getOrthogonalDistance(loc.getLatitude(), loc.getLongitude(),
                from.getLatitude(), from.getLongitude(),
                to.getLatitude(), to.getLongitude());
    }

    /**
     * Scans up to count segments starting at pos, stopping at the final segment, and returns the
     * start index of the closest one. Ties keep the earlier segment because the comparison is
     * strict. Example: pos 3, count 8 and 7 nodes test segments 3 to 5. If nothing is tested, pos
     * is returned.
     */
    private static int lookAheadFindMinOrthogonalDistance(Location currentLocation, List<Location> routeNodes, int pos, int count) {
        double orthDist = Double.POSITIVE_INFINITY;
        int nearestPointIndex = pos;
        double testOrthDist;
        int testPos;

        for (testPos = pos; count > 0 && testPos + 1 < routeNodes.size(); testPos++, count--) {
            testOrthDist = getOrthogonalDistance(currentLocation, routeNodes.get(testPos),
                    routeNodes.get(testPos + 1));
            if (testOrthDist < orthDist) {
                orthDist = testOrthDist;
                nearestPointIndex = testPos;
            }
        }
        return nearestPointIndex;
    }
}
