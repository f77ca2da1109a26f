/*
 * Fetches a route calculation through the shared Gson request base, then adds data read back from
 * the request's own URL to the parsed result. The travelMode query parameter becomes the route
 * type, and the path segments just before the last one become the start and end coordinates. Any
 * route address set on the request is copied in unchanged, so setRouteAddress has to be called
 * before the response is parsed.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.request;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.common.base.Splitter;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.requests.GsonRequest;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoutingGsonRequest extends GsonRequest<CalculateRouteResponse> {

    private static final String PARAM_KEY_TRAVEL_MODE = "travelMode";
    private static final char PARAMS_PATH_SEPARATOR = '/';

    /**
     * These indices label the slots of the array that extractPathCoordinates builds. The BEGINNING
     * slot holds the end coordinate and is read back by setEndOfPath, so the end still maps to the
     * end and the beginning to the beginning.
     */
    private static final int BEGINNING_COORDINATE_INDEX = 0;
    private static final int END_COORDINATE_INDEX = 1;

    @Nullable
    private String routeAddress;

    public RoutingGsonRequest(String url,
                              Map<String, String> headers, Map<String, String> params,
                              Response.Listener<CalculateRouteResponse> listener,
                              Response.ErrorListener errorListener) {
        super(url, CalculateRouteResponse.class, headers, params, listener, errorListener);
    }

    @Override
    protected Response<CalculateRouteResponse> parseNetworkResponse(NetworkResponse response) {
        Response<CalculateRouteResponse> toReturn;
        toReturn = super.parseNetworkResponse(response);
        // extractRouteType runs outside the try below, so a missing or unknown travelMode
        // propagates as an exception instead of becoming a ParseError.
        toReturn.result.setType(extractRouteType());
        Coordinates[] pathCoordinates;
        try {
            pathCoordinates = extractPathCoordinates();
        } catch (RuntimeException e) {
            return Response.error(new ParseError(e));
        }
        toReturn.result.setEndOfPath(pathCoordinates[BEGINNING_COORDINATE_INDEX]);
        toReturn.result.setBeginningOfPath(pathCoordinates[END_COORDINATE_INDEX]);
        toReturn.result.setRouteAddress(routeAddress);
        return toReturn;
    }

    public void setRouteAddress(String routeAddress) {
        this.routeAddress = routeAddress;
    }

    /**
     * A path ending in "/A:B/json" becomes "/A/B/json" after the colon is swapped for a slash, and
     * it splits to [..., "A", "B", "json"]. The second-to-last element, B, is the end and the
     * third-to-last, A, is the beginning.
     */
    private Coordinates[] extractPathCoordinates() {
        Uri myUri = Uri.parse(getUrl());
        String path = myUri.getPath().replace(':', PARAMS_PATH_SEPARATOR);
        Splitter splitter = Splitter.on(PARAMS_PATH_SEPARATOR).trimResults();
        List<String> splittedUriStrings = splitter.splitToList(path);
        final int pathElementsSize = splittedUriStrings.size();
        // Four or more elements are required. When the path starts with '/', the first element is
        // an empty string, which still leaves room for two coordinate segments plus the final one.
        if (pathElementsSize <= 3) {
            throw new RuntimeException("We cant create response without coordinates");
        }
        Coordinates[] coordinatesArray = new Coordinates[2];
        String coordinatesEnd = splittedUriStrings.get(pathElementsSize - 2);
        String coordinatesBeginning = splittedUriStrings.get(pathElementsSize - 3);
        try {
            coordinatesArray[BEGINNING_COORDINATE_INDEX] = Coordinates.from(coordinatesEnd);
            coordinatesArray[END_COORDINATE_INDEX] = Coordinates.from(coordinatesBeginning);
        } catch (RuntimeException e) {
            // Any failure from Coordinates.from is replaced by this generic message, which
            // parseNetworkResponse turns into a ParseError.
            throw new RuntimeException("We cant create response with invalid coordinates");
        }
        return coordinatesArray;
    }

    private RoutingQueryBuilder.TravelMode extractRouteType() {
        String mode = Uri.parse(getUrl()).getQueryParameter(PARAM_KEY_TRAVEL_MODE);
        if (mode == null) {
            throw new RuntimeException("We cant create response without route type");
        }
        // Uppercasing with Locale.US turns "car" into "CAR" whatever the device locale is; valueOf
        // throws IllegalArgumentException when no constant has that name.
        return RoutingQueryBuilder.TravelMode.valueOf(mode.toUpperCase(Locale.US));
    }
}
