/*
 * Asks a routing service how far a vehicle can travel from one point on a fuel budget. It formats
 * the origin coordinates, builds the full URL by string concatenation, wraps it with the
 * requester's default headers in a SpiderReachRangeRequest and queues it. Results come back only
 * through the listeners, since the method returns nothing.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;

import com.android.volley.Response;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.model.request.SpiderReachRangeRequest;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.SpiderReachRangeResponse;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpiderReachableRangeNavkitWorkerHelper {

    /**
     * Fixed base to which the routing path is appended.
     */
    private static final String BASE_URL = "https://api.obsatro.com/";
    private final NavKitWorkerRequester mNavKitWorkerRequester;

    public SpiderReachableRangeNavkitWorkerHelper(Context context) {
        this(new NavKitWorkerRequester(context));
    }

    /**
     * Private, so callers always go through the Context constructor.
     */
    private SpiderReachableRangeNavkitWorkerHelper(NavKitWorkerRequester navKitWorkerRequester) {
        mNavKitWorkerRequester = navKitWorkerRequester;
    }

    public void fetchReachableRange(Response.Listener<SpiderReachRangeResponse> successListener,
                                    Response.ErrorListener errorListener,
                                    Coordinates originPoint,
                                    double fuelBudget,
                                    double speed,
                                    double fuelConsumption) {

        // "%s" formats the coordinate by its plain string form. Any comma is then replaced with
        // '.', so the comma between latitude and longitude in the path stays the only comma: 52.37
        // stays "52.37".
        String latitudeStr = String.format(Locale.UK, "%s", originPoint.getLat());
        String longitudeStr = String.format(Locale.UK, "%s", originPoint.getLon());
        Pattern p = Pattern.compile(",");
        Matcher m = p.matcher(latitudeStr);
        latitudeStr = m.replaceAll(".");
        m = p.matcher(longitudeStr);
        longitudeStr = m.replaceAll(".");
        // The API key string is appended right after '?' exactly as given. speed and
        // fuelConsumption are joined by a comma into one parameter value: speed 50 and consumption
        // 6.3 give "50.0,6.3", because String.valueOf on a double always shows a decimal part.
        String urlStr = BASE_URL
                + "routing/1/calculateReachableRange/"
                + latitudeStr
                + ","
                + longitudeStr
                + "/json?"
                + mNavKitWorkerRequester.getPairApiKey()
                + "&fuelBudgetInLiters="
                + String.valueOf(fuelBudget)
                + "&constantSpeedConsumptionInLitersPerHundredkm="
                + String.valueOf(speed)
                + ","
                + String.valueOf(fuelConsumption);

        // The request is queued without being returned, so the caller has no handle to cancel it.
        SpiderReachRangeRequest request =
                new SpiderReachRangeRequest(urlStr, mNavKitWorkerRequester.getDefaultHeaders(), null, successListener, errorListener);
        mNavKitWorkerRequester.addRequest(request);
    }
}
