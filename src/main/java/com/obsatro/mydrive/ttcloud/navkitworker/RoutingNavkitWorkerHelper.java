package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.obsatro.commons.map.NKWPoint;
import com.obsatro.mydrive.ttcloud.navkitworker.model.request.RoutingGsonRequest;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * Wraps the responses to interaction requests with Online Routing Service.
 *
 */
public class RoutingNavkitWorkerHelper {

    /**
     * One tag is shared by every car route request. The queue is app-wide, so clearCarRoute
     * cancels car routes queued by any instance, as well as any request with an equal Integer tag.
     */
    private static final Integer TAG_CAR_ROUTE = Integer.valueOf(1);

    /** Provided with the Volley requests, holds main information, like APIKEY etc. */
    private final NavKitWorkerRequester mNavKitWorkerRequester;

    public RoutingNavkitWorkerHelper(Context context) {
        this(new NavKitWorkerRequester(context));
    }

    /** Package-private constructor taking the requester to use. */
    RoutingNavkitWorkerHelper(NavKitWorkerRequester navKitWorkerRequester) {
        mNavKitWorkerRequester = navKitWorkerRequester;
    }

    /**
     * Enqueue request for fetching car route based on passed params queue.
     * <p/>
     * Result will be pass to the caller via {@link com.android.volley.Response.Listener#onResponse(Object)} in a form of {@link CalculateRouteResponse}.
     * Errors are passed via {@link com.android.volley.Response.ErrorListener}.
     *
     * @param queryBuilder query
     * @param responseListener success listener for response
     * @param errorListener error listener for http error
     * @param routeAddress Optional http address of the fragment of route for Routing Service to cache. May be null.
     */
    public void fetchCarRoute(final RoutingQueryBuilder queryBuilder,
                        Response.Listener<CalculateRouteResponse> responseListener,
                        Response.ErrorListener errorListener,
                        final @Nullable String routeAddress) {
        // Must run before build(), which throws NullPointerException while no key is set. It
        // writes into the caller's builder, so the key stays set on that builder.
        setApiKey(queryBuilder);

        final String requestURL = queryBuilder.build();
        RoutingGsonRequest request = new RoutingGsonRequest(requestURL, mNavKitWorkerRequester.getDefaultHeaders(),
                null, responseListener, errorListener);
        // Null is accepted, in which case no route address is passed on.
        request.setRouteAddress(routeAddress);
        request.setTag(TAG_CAR_ROUTE);

        mNavKitWorkerRequester.addRequest(request);
    }

    /**
     * @return true if some request was canceled in the volley network queue.
     */
    public boolean clearCarRoute() {
        return mNavKitWorkerRequester.clearRequest(TAG_CAR_ROUTE);
    }

    private void setApiKey(final RoutingQueryBuilder queryBuilder) {
        queryBuilder.apiKey(mNavKitWorkerRequester.getPairApiKey());
    }

    /**
     * Retrieves the origin of a route: the first point of the first leg of the first route.
     * @param route the route mapped from Json as received by {@link RoutingNavkitWorkerHelper}
     * @return origin.
     */
    public static NKWPoint getStartPoint(final CalculateRouteResponse route) {
        // Throws IndexOutOfBoundsException when the response has no route, leg or point.
        java.util.List<NKWPoint> points = route.getRoutes().get(0).getLegs().get(0).getNKWPoints();
        return points.get(0);
    }

    /**
     * Retrieves the destination of a route: the last point of the first leg of the first route.
     * @param route the route mapped from Json as received by {@link RoutingNavkitWorkerHelper}
     * @return destination.
     */
    public static NKWPoint getEndPoint(final CalculateRouteResponse route) {
        java.util.List<NKWPoint> points = route.getRoutes().get(0).getLegs().get(0).getNKWPoints();
        // Fails in the same cases as getStartPoint. A leg with a single point returns that point
        // as both start and end.
        return points.get(points.size() - 1);
    }
}
