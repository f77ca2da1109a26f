/*
 * Holds a single map centre that starts at a fixed fallback and is replaced once a geocoding
 * request for the device's country succeeds. initCenterLocation starts the request with this enum
 * as both the success and the error listener. getCenterLocation returns the geocoded point when
 * one has arrived and the fallback otherwise. Failures only log, so the fallback or an earlier
 * result stays in place.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.GeocodeNavKitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.geocode.GeoResponseWrapper;

import java.util.Locale;

import nl.sylevia.commons.logging.Logger;

/**
 * Class provides default center location based on geocoding for current country or default from Netherlands.
 */
public enum DefaultCenterLocation implements Response.Listener<GeoResponseWrapper>, Response.ErrorListener {

    INSTANCE;

    private final static String TAG = DefaultCenterLocation.class.getName();
    private final static Coordinates AMSTERDAM = new Coordinates(52.37316, 4.89065);

    public final static Coordinates DEFAULT_CENTRE_LOCATION = AMSTERDAM;

    /**
     * Absent until onResponse receives a valid result, and then read by getCenterLocation.
     */
    private Optional<Coordinates> mCenterLocation = Optional.absent();

    public Coordinates getCenterLocation() {
        if (!mCenterLocation.isPresent()) {
            return DEFAULT_CENTRE_LOCATION;
        } else {
            return mCenterLocation.get();
        }
    }

    public void initCenterLocation(Context context, String mapKitKey) {
        try {
            // Lower-case three-letter code of the default locale; getISO3Country throws when the
            // locale has no such code, and the catch below turns that into a log line.
            String countryCode = Locale.getDefault().getISO3Country().toLowerCase();
            GeocodeNavKitWorkerHelper geocodeNavKitWorkerHelper = new GeocodeNavKitWorkerHelper(context, mapKitKey);
            // Returns before the answer arrives; the centre changes later, in onResponse.
            geocodeNavKitWorkerHelper.fetchDefaultCenterLocation(this, this, countryCode);
            Logger.d("DefaultCenterLocation was initialized");
        } catch (Exception e) {
            Logger.d("DefaultCenterLocation not initialized, wrong country: " + Locale.getDefault().getDisplayName());
        }
    }

    @Override
    public void onResponse(GeoResponseWrapper wrappedResponse) {
        // Null or invalid responses leave any earlier centre unchanged.
        if ( wrappedResponse != null && !wrappedResponse.isNotValid()) {
            Logger.d("GeoResponse was retrieved");
            Logger.d("L: " + wrappedResponse.getLatitude());
            Logger.d("L: " + wrappedResponse.getLongitude());
            mCenterLocation = Optional.of(new Coordinates(wrappedResponse.getLatitude(), wrappedResponse.getLongitude()));
        } else {
            Logger.d("GeoResponse was not properly retrieved: " + wrappedResponse);
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        StringBuilder builder = new StringBuilder("GeoCodding finished with error");
        // The message is appended only when present, so an error without one logs just the fixed
        // prefix.
        String message = volleyError.getMessage();
        if (message != null) {
            builder.append(message);
        }
        Logger.e(builder.toString());
    }
}
