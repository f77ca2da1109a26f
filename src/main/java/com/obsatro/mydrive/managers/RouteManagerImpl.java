/*
 * Keeps the route planner's origin and destination, replays them to each newly registered
 * callback, and sends plan requests through the injected RoutingNavkitWorkerHelper.
 * mPendingListener ties each request to its answer: planCarRoute installs a fresh
 * RouteResponseListener, and an answer reaches the callbacks only while its listener is still the
 * pending one, so clearRoute or a newer planCarRoute drops older answers. Callbacks hear
 * onRoutePlanningStart when a request is sent, and onRoutePlanningStopped when the pending request
 * is answered, fails or is cleared. A request replaced by a newer planCarRoute gets no stop of its
 * own.
 */
package com.obsatro.mydrive.managers;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.dagger.components.DaggerRoutingNavKitWorkerComponent;
import com.obsatro.mydrive.dagger.modules.RoutingNavKitWorkerModule;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingNavkitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Plans routes with the NavKit worker's routing service and keeps the route planner's state.
 */
@Log(tag = "RouteManagerImpl")
public class RouteManagerImpl implements RouteManager {

    /**
     * Package-private because RouteManagerImpl_MembersInjector assigns it directly; it stays null
     * until the inject call in the constructor returns.
     */
    @Inject
    RoutingNavkitWorkerHelper mRoutingNavkitWorkerHelper;

    private final Set<RouteCallbacks> mRouteCallbacks = new CopyOnWriteArraySet<>();

    @Nullable
    private Coordinates mOriginCoordinates;
    @Nullable
    private String mOriginAddress;
    @Nullable
    private Coordinates mDestinationCoordinates;
    @Nullable
    private String mDestinationAddress;

    /** Answers the request of the route being planned; a cleared route's answer is dropped. */
    @Nullable
    private RouteResponseListener mPendingListener;

    public RouteManagerImpl(final Context appContext) {
        // Builds a component for this instance alone and injects mRoutingNavkitWorkerHelper
        // through it.
        DaggerRoutingNavKitWorkerComponent.builder()
                .routingNavKitWorkerModule(new RoutingNavKitWorkerModule(appContext))
                .build()
                .inject(this);
    }

    @Override
    public void register(final RouteCallbacks routeCallbacks) {
        // The replay runs only for a newly added callback, so registering the same one twice does
        // not repeat it. Origin or destination is replayed only when its coordinates are non-null;
        // an address stored with null coordinates is not replayed.
        if (mRouteCallbacks.add(routeCallbacks)) {
            if (mOriginCoordinates != null) {
                routeCallbacks.onRouteOriginUpdated(mOriginCoordinates, mOriginAddress);
            }
            if (mDestinationCoordinates != null) {
                routeCallbacks.onRouteDestinationUpdated(mDestinationCoordinates, mDestinationAddress);
            }
        }
    }

    @Override
    public void unregister(final RouteCallbacks routeCallbacks) {
        mRouteCallbacks.remove(routeCallbacks);
    }

    @Override
    public void updateRouteOrigin(@Nullable final Coordinates originCoordinates, @Nullable final String originAddress) {
        // Stored even when null, so passing null coordinates stops later registrations from
        // getting an origin replayed.
        mOriginCoordinates = originCoordinates;
        mOriginAddress = originAddress;
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            callbacks.onRouteOriginUpdated(originCoordinates, originAddress);
        }
    }

    @Override
    public void updateRouteDestination(@Nullable final Coordinates destinationCoordinates,
                                       @Nullable final String destinationAddress) {
        mDestinationCoordinates = destinationCoordinates;
        mDestinationAddress = destinationAddress;
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            callbacks.onRouteDestinationUpdated(destinationCoordinates, destinationAddress);
        }
    }

    @Override
    public void clearRoute(final boolean hideMessages) {
        // Read before nulling, so callbacks get onRoutePlanningStopped only if a request was in
        // flight. Nulling makes any late answer to that request return without effect.
        final boolean wasPlanning = mPendingListener != null;
        mPendingListener = null;
        mRoutingNavkitWorkerHelper.clearCarRoute();
        // With hideMessages false, origin and destination survive and are still replayed to
        // callbacks registered later.
        if (hideMessages) {
            mOriginCoordinates = null;
            mOriginAddress = null;
            mDestinationCoordinates = null;
            mDestinationAddress = null;
        }
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            if (wasPlanning) {
                callbacks.onRoutePlanningStopped();
            }
            callbacks.onRouteCleared(hideMessages);
        }
    }

    @Override
    public void planCarRoute(final Coordinates origin, final Coordinates destination, final boolean traffic,
                             @Nullable final Date departAt, @Nullable final Date arriveAt,
                             final RoutingQueryBuilder.TravelMode travelMode) {
        // The origin and destination given here are not stored in the origin and destination
        // fields; only updateRouteOrigin and updateRouteDestination set those.
        final RoutingQueryBuilder queryBuilder = RoutingQueryBuilder.createBuilder()
                .points(origin, destination)
                .travelMode(travelMode)
                .traffic(traffic)
                .departAt(departAt)
                .arriveAt(arriveAt);
        final RouteResponseListener listener = new RouteResponseListener();
        // Set before the start notification and before the request goes out, so even an answer
        // delivered during fetchCarRoute matches. Replacing an older pending listener makes that
        // request's answer be dropped.
        mPendingListener = listener;
        for (RouteCallbacks callbacks : mRouteCallbacks) {
            callbacks.onRoutePlanningStart();
        }
        // The same object serves as both the success listener and the error listener.
        mRoutingNavkitWorkerHelper.fetchCarRoute(queryBuilder, listener, listener, null);
    }

    /**
     * Hands the answer of one route request to the callbacks, unless the route was cleared or
     * planned anew since.
     */
    private final class RouteResponseListener implements Response.Listener<CalculateRouteResponse>,
            Response.ErrorListener {

        @Override
        public void onResponse(final CalculateRouteResponse calculateRouteResponse) {
            // Identity check: answers to a cleared or replaced request are ignored.
            if (mPendingListener != this) {
                return;
            }
            // Cleared before notifying, so a callback that calls clearRoute from here sees no
            // planning in flight and reports no second stop.
            mPendingListener = null;
            // Stamps the destination address held now onto the response; it may be null or may
            // have changed since the request was sent.
            calculateRouteResponse.setRouteAddress(mDestinationAddress);
            for (RouteCallbacks callbacks : mRouteCallbacks) {
                callbacks.onRoutePlanningStopped();
                callbacks.onRouteUpdated(calculateRouteResponse);
            }
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            if (mPendingListener != this) {
                return;
            }
            mPendingListener = null;
            // The error is only logged; callbacks get a bare onError without it.
            Logger.e("Route planning failed: " + error);
            for (RouteCallbacks callbacks : mRouteCallbacks) {
                callbacks.onRoutePlanningStopped();
                callbacks.onError();
            }
        }
    }
}
