/*
 * Stores no origin, destination or route. Each update, clear or plan call is relayed at once to
 * the callbacks registered at that moment. A callback registered later therefore never hears of
 * earlier origins or destinations, and no call ever yields onRouteUpdated or onError.
 */
package com.obsatro.mydrive.managers;

import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Route manager for tests without a routing service: it keeps the route planner's origin and destination and
 * tells its callbacks, but plans no route.
 */
public class MockRouteManagerImpl implements RouteManager {

    /**
     * CopyOnWriteArraySet ignores duplicate registrations. Its loops run over a snapshot, so a
     * callback may unregister itself during a notification without a
     * ConcurrentModificationException.
     */
    private final Set<RouteCallbacks> mRouteCallbacks = new CopyOnWriteArraySet<>();

    @Override
    public void register(final RouteCallbacks routeCallbacks) {
        mRouteCallbacks.add(routeCallbacks);
    }

    @Override
    public void unregister(final RouteCallbacks routeCallbacks) {
        mRouteCallbacks.remove(routeCallbacks);
    }

    @Override
    public void updateRouteOrigin(@Nullable final Coordinates originCoordinates, @Nullable final String originAddress) {
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            callbacks.onRouteOriginUpdated(originCoordinates, originAddress);
        }
    }

    @Override
    public void updateRouteDestination(@Nullable final Coordinates destinationCoordinates,
                                       @Nullable final String destinationAddress) {
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            callbacks.onRouteDestinationUpdated(destinationCoordinates, destinationAddress);
        }
    }

    /**
     * Unlike RouteManagerImpl, this sends no onRoutePlanningStopped before onRouteCleared, and
     * hideMessages is only passed through.
     */
    @Override
    public void clearRoute(final boolean hideMessages) {
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            callbacks.onRouteCleared(hideMessages);
        }
    }

    @Override
    public void planCarRoute(final Coordinates origin, final Coordinates destination, final boolean traffic,
                             @Nullable final Date departAt, @Nullable final Date arriveAt,
                             final RoutingQueryBuilder.TravelMode travelMode) {
        // Each callback gets onRoutePlanningStart and then, straight after,
        // onRoutePlanningStopped. The points, traffic flag, times and travel mode are ignored, so
        // listeners see a plan that ends with no route.
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            callbacks.onRoutePlanningStart();
            callbacks.onRoutePlanningStopped();
        }
    }
}
