/*
 * Snapshots the map's visible box and zoom when built, then on run builds the incident-details
 * URL, fetches it with ServiceRequest.get and parses the JSON into TrafficData. The result is
 * posted to the map and given to handleTraffic only while cancel has not been called, checked
 * before posting and again when the posted code runs. Network and parse failures are logged and
 * the result is dropped.
 */
package com.obsatro.lbs.sdk;

import android.util.Log;

import com.obsatro.lbs.sdk.traffic.TrafficData;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.ServiceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches the traffic incidents of the area the map shows, at its zoom level, and hands them to the map.
 */
class TrafficUpdaterTask implements Runnable {

    private static final String TAG = "TrafficUpdaterTask";

    private final TTMapView mMap;
    private final CoordinatesBox mBox;
    private final int mZoom;
    /**
     * Volatile so that a cancel made on another thread is seen by run and by the posted code.
     */
    private volatile boolean mCancelled;

    TrafficUpdaterTask(final TTMapView map) {
        mMap = map;
        // Box and zoom are read here, so the request covers the view as it was when the task was
        // made even if the map moves meanwhile.
        mBox = map.getMapCoordinateBox();
        mZoom = map.getZoom();
    }

    void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        // Bounds go in the order south, west, north, east; the key comes from one of two
        // SDKContext keys depending on SERVER_USE_NEW_TRAFFIC_INCIDENTS_API.
        final String url = SDKContext.getRotatedBaseURL() + "/traffic/services/4/incidentDetails/"
                + SDKContext.DEFAULT_TRAFFIC_TILE_STYLE + '/' + mBox.latitudeSouth + ',' + mBox.longitudeWest + ','
                + mBox.latitudeNorth + ',' + mBox.longitudeEast + '/' + mZoom + "/-1/json?key="
                + (SDKContext.SERVER_USE_NEW_TRAFFIC_INCIDENTS_API ? SDKContext.getOnlineTrafficIncidentsKey()
                : SDKContext.getDeveloperKey());
        final TrafficData data;
        try {
            data = parse(ServiceRequest.get(url));
        } catch (IOException e) {
            Log.w(TAG, "traffic incidents not fetched: " + url, e);
            return;
        } catch (JSONException | NumberFormatException e) {
            Log.w(TAG, "traffic incidents not understood: " + url, e);
            return;
        }
        if (!mCancelled) {
            mMap.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because cancel may come after posting but before this runs.
                    if (!mCancelled) {
                        mMap.handleTraffic(data);
                    }
                }
            });
        }
    }

    /**
     * {"tm": {"@id": "model id", "poi": [{"p": {"x": lon, "y": lat}, "ic": category, "ty": type, "d": text,
     * "l": metres, "dl": seconds, "cs": cluster size}, ...]}}
     */
    private static TrafficData parse(final String json) throws JSONException {
        final JSONObject model = new JSONObject(json).getJSONObject("tm");
        final TrafficData data = new TrafficData();
        data.trafficId = model.optString("@id", null);
        final JSONArray pois = model.optJSONArray("poi");
        // A missing poi array yields data with only the model id and an empty list.
        for (int i = 0; pois != null && i < pois.length(); i++) {
            final JSONObject incident = pois.getJSONObject(i);
            // An entry without p, or a p without numeric x and y, throws JSONException and drops
            // the whole answer.
            final JSONObject position = incident.getJSONObject("p");
            final TrafficPoi poi = new TrafficPoi();
            // x is longitude and y latitude, so they swap into the latitude-first order of
            // Coordinates.
            poi.poiPosition = new Coordinates(position.getDouble("y"), position.getDouble("x"));
            poi.iconCategory = incident.optInt("ic");
            poi.trafficType = incident.optInt("ty");
            poi.incidentDescription = incident.optString("d", null);
            poi.incidentLength = incident.optInt("l");
            // A missing dl becomes -1, the unknown-delay value of TrafficPoi, while other missing
            // numbers become 0.
            poi.incidentDelay = incident.optInt("dl", -1);
            poi.clusterSize = incident.optInt("cs");
            data.poiList.add(poi);
        }
        return data;
    }
}
