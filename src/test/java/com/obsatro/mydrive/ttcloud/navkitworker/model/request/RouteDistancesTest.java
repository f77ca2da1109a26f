/*
 * Feeds a gzipped routing answer straight to RoutingGsonRequest.parseNetworkResponse, without any
 * network, and checks the CalculateRouteResponse that results. It checks the travel mode, the
 * three route points, the lengths of the segments between them and the bounding box. It also
 * checks MapUtils range, perpendicular-distance and bearing-difference helpers as the map code
 * calls them. The JSON carries no travel mode, so CAR can only come from the request.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.request;

import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A routing answer parsed through GsonRequest into NKWPoints, and the distances and ranges the map code takes from it. */
@RunWith(RobolectricTestRunner.class)
public class RouteDistancesTest {

    private static final String URL =
            "https://api.obsatro.com/routing/1/calculateRoute/52.3731,4.8922:52.0907,5.1214/json?travelMode=car";
    private static final String ANSWER = "{\"formatVersion\":\"0.0.12\",\"routes\":[{\"legs\":[{\"points\":["
            + "{\"latitude\":52.3731,\"longitude\":4.8922},"
            + "{\"latitude\":52.2500,\"longitude\":5.0100},"
            + "{\"latitude\":52.0907,\"longitude\":5.1214}]}]}]}";

    @Test
    public void gzippedRouteGivesPointsDistancesAndRanges() throws IOException {
        final Map<String, String> headers = Collections.singletonMap("Content-Encoding", "gzip");
        // The listeners are empty because parseNetworkResponse is called directly and nothing is
        // delivered to them.
        final RoutingGsonRequest request = new RoutingGsonRequest(URL, headers, null,
                new Response.Listener<CalculateRouteResponse>() {
                    @Override
                    public void onResponse(final CalculateRouteResponse response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                    }
                });
        final Response<CalculateRouteResponse> response =
                request.parseNetworkResponse(new NetworkResponse(200, gzip(ANSWER), headers, false));
        assertTrue(response.isSuccess());
        final CalculateRouteResponse route = response.result;
        assertEquals(RoutingQueryBuilder.TravelMode.CAR, route.getType());

        final List<Location> nodes = route.getImmutableAllLocations();
        assertEquals(3, nodes.size());
        double length = 0;
        // Starting at 1 sums the segments between consecutive points: three points give two
        // segments.
        for (int i = 1; i < nodes.size(); i++) {
            final double d = MapUtils.getDistance(nodes.get(i - 1).getLatitude(), nodes.get(i - 1).getLongitude(),
                    nodes.get(i).getLatitude(), nodes.get(i).getLongitude());
            // the platform's own (ellipsoidal) distance agrees within half a percent
            assertEquals(nodes.get(i - 1).distanceTo(nodes.get(i)), d, d * 0.005);
            length += d;
        }
        // The two segments add up to about 35.1 km, with 100 m of tolerance.
        assertEquals(35130, length, 100);

        final Coordinates[] box = route.calculateBoundingBox();
        // The first corner carries the largest latitude of the three points, and the second corner
        // the largest longitude.
        assertEquals(52.3731, box[0].getLat(), 1e-9);
        assertEquals(5.1214, box[1].getLon(), 1e-9);

        // ranges as MapFragmentBase / MainActivityPresenterBase use them
        final Coordinates start = route.getBeginningOfPath();
        // 0.0001 degree north is about 11 m and 0.0001 degree east about 7 m at this latitude, so
        // about 13 m in all, which is inside 20 m.
        assertTrue(MapUtils.isLocationInRange(start, new Coordinates(52.3732, 4.8923), 20));
        // Start and end are about 31 km apart north-south and 16 km east-west, so about 35 km,
        // well outside 5000 m.
        assertFalse(MapUtils.isLocationInRange(start, route.getEndOfPath(), 5000));
        // A null location counts as out of range instead of throwing.
        assertFalse(MapUtils.isLocationInRange(null, start, 5000));
    }

    @Test
    public void orthogonalDistanceAndBearingDifference() {
        // 0.01 degree north of the middle of an east-west segment: about 1112 m
        assertEquals(1112, MapUtils.getOrthogonalDistance(52.01, 5.1, 52.0, 5.0, 52.0, 5.2), 2);
        // beyond the end of the segment: the distance to that end
        assertEquals(MapUtils.getDistance(52.0, 5.3, 52.0, 5.2),
                MapUtils.getOrthogonalDistance(52.0, 5.3, 52.0, 5.0, 52.0, 5.2), 10);
        // The result is the first angle minus the second, wrapped into a half turn: 350 − 10 = 340
        // becomes −20, and 10 − 350 = −340 becomes 20.
        assertEquals(-20, MapUtils.degreesDiff(350, 10), 1e-9);
        assertEquals(20, MapUtils.degreesDiff(10, 350), 1e-9);
    }

    /**
     * The try-with-resources closes the gzip stream before toByteArray, so the gzip trailer is
     * written. Reading the bytes inside the block would give truncated data.
     */
    private static byte[] gzip(final String text) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
