package com.obsatro.mydrive.managers;

import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.Date;

/**
 * Plans and clears routes, holds the route planner's origin and destination, and tells its
 * {@link RouteCallbacks} about all of it.
 */
public interface RouteManager {

    /**
     * Told about route planning and the route planner's state.
     */
    interface RouteCallbacks {
        void onRoutePlanningStart();

        void onRoutePlanningStopped();

        void onRouteOriginUpdated(@Nullable Coordinates originCoordinates, @Nullable String originAddress);

        void onRouteDestinationUpdated(@Nullable Coordinates destinationCoordinates, @Nullable String destinationAddress);

        void onRouteUpdated(CalculateRouteResponse calculateRouteResponse);

        void onRouteCleared(boolean hideMessages);

        void onError();
    }

    void register(RouteCallbacks routeCallbacks);

    void unregister(RouteCallbacks routeCallbacks);

    void updateRouteOrigin(@Nullable Coordinates originCoordinates, @Nullable String originAddress);

    void updateRouteDestination(@Nullable Coordinates destinationCoordinates, @Nullable String destinationAddress);

    /**
     * Clears the current route and cancels its planning.
     *
     * @param hideMessages {@code true} also forgets origin and destination and hides the route's messages
     */
    void clearRoute(boolean hideMessages);

    /**
     * Plans a route from origin to destination.
     *
     * @param traffic whether traffic is taken into account
     * @param departAt when to depart, {@code null} for now
     * @param arriveAt when to arrive, used when no departure is given; may be {@code null}
     * @param travelMode car or pedestrian
     */
    void planCarRoute(Coordinates origin, Coordinates destination, boolean traffic,
                      @Nullable Date departAt, @Nullable Date arriveAt, RoutingQueryBuilder.TravelMode travelMode);
}
