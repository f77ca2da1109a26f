/*
 * Builds a reverse geocoding URL for the position, runs the request on a shared cached thread pool
 * and parses the addresses array into ReverseGeocodeData entries. The outcome is delivered on the
 * main looper: handleReverseGeocode with the list, or handleError when fetching or parsing failed.
 * The payload passes through untouched to either callback.
 */
package com.obsatro.lbs.sdk.geolocation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.ServiceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the addresses at a position with the online reverse geocoding service.
 */
public final class ReverseGeocoder {

    private static final String TAG = "ReverseGeocoder";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private ReverseGeocoder() {
    }

    /**
     * Asks for the addresses at the position; the listener is called on the main thread.
     */
    public static void reverseGeocode(final Coordinates position, final ReverseGeocodeListener listener,
            final Object payload) {
        // Created on the calling thread but bound to the main looper, so callbacks land on the
        // main thread whichever thread calls.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // The URL is built before the task is queued, so a failure to encode the key reaches the
        // caller instead of a pool thread.
        final String url = getUrl(position);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Vector<ReverseGeocodeData> addresses = null;
                try {
                    addresses = parse(ServiceRequest.get(url));
                } catch (IOException e) {
                    Log.w(TAG, "reverse geocoding failed: " + url, e);
                } catch (JSONException | NumberFormatException e) {
                    Log.w(TAG, "reverse geocoding answer not understood: " + url, e);
                }
                // A final copy for the inner Runnable; null stands for failure, whereas an empty
                // list means the service found no address.
                final Vector<ReverseGeocodeData> result = addresses;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.handleError(payload);
                        } else {
                            listener.handleReverseGeocode(result, payload);
                        }
                    }
                });
            }
        });
    }

    private static String getUrl(final Coordinates position) {
        try {
            // The key is URL-encoded; the coordinates are written as Java's default double text.
            return SDKContext.getRotatedBaseURL() + "/search/2/reverseGeocode/" + position.latitude + ','
                    + position.longitude + ".json?key=" + URLEncoder.encode(SDKContext.getReverseGeocodingKey(), "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported, so this only wraps the checked
            // UnsupportedEncodingException.
            throw new IllegalStateException(e);
        }
    }

    private static Vector<ReverseGeocodeData> parse(final String json) throws JSONException {
        // A missing addresses array throws JSONException, as does any entry without an address
        // object or position string.
        final JSONArray found = new JSONObject(json).getJSONArray("addresses");
        final Vector<ReverseGeocodeData> addresses = new Vector<ReverseGeocodeData>(found.length());
        for (int i = 0; i < found.length(); i++) {
            final JSONObject entry = found.getJSONObject(i);
            final JSONObject address = entry.getJSONObject("address");
            final ReverseGeocodeData data = new ReverseGeocodeData();
            data.formattedAddress = address.optString("freeformAddress", null);
            data.street = address.optString("streetName", null);
            data.houseNumber = address.optString("streetNumber", null);
            data.countryCode = address.optString("countryCode", null);
            data.countryISO3 = address.optString("countryCodeISO3", null);
            // position is "lat,lon" text; a malformed one throws NumberFormatException, which
            // reverseGeocode catches as a parse failure.
            final Coordinates position = Coordinates.from(entry.getString("position"));
            data.latitude = position.latitude;
            data.longitude = position.longitude;
            addresses.add(data);
        }
        return addresses;
    }
}
