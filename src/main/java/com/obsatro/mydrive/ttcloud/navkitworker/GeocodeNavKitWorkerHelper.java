/*
 * Builds a version-2 geocode URL limited to one country and queues it on the app's shared Volley
 * queue, and the caller's listeners receive the parsed GeoResponseWrapper. The key given at
 * construction goes into every URL this helper builds.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.ttcloud.navkitworker.model.geocode.GeoResponseWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.geocode.JsonGeocodeRequest;

import nl.sylevia.commons.logging.Log;

@Log(tag = "GeocodeNavKitWorkerHelper")
public class GeocodeNavKitWorkerHelper {

    private final Context mContext;
    private final String mGeocodeKey;

    public GeocodeNavKitWorkerHelper(final Context context, final String geocodeKey) {
        mContext = context;
        mGeocodeKey = geocodeKey;
    }

    public Request<GeoResponseWrapper> fetchDefaultCenterLocation(
            Response.Listener<GeoResponseWrapper> successListener,
            Response.ErrorListener errorListener,
            final String iso3CountryCode) {

        // The application object must implement VolleyCommunication, or this cast throws
        // ClassCastException.
        final RequestQueue queue = ((VolleyCommunication) mContext.getApplicationContext()).getRequestQueue();

        final String queryUrl = GeocodeQueryBuilder.createBuilderWithVersion(2)
                .setApiKey(mGeocodeKey)
                .addParamAndValue(GeocodeQueryBuilder.Param.countrySet, iso3CountryCode)
                .build();

        Request<GeoResponseWrapper> currentDefaultCenterRequest = new JsonGeocodeRequest(Request.Method.GET, queryUrl, null, successListener, errorListener);

        // Volley's add returns the request it was given, so the caller can keep it and cancel it
        // later.
        return queue.add(currentDefaultCenterRequest);
    }
}
