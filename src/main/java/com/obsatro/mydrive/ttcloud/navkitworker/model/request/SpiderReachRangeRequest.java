/*
 * Parses a reachable-range reply by walking Gson's JSON tree by hand instead of mapping it to a
 * class. It expects a shape like
 * {"reachableRange":{"center":{"latitude":..,"longitude":..},"boundary":[{"latitude":..,"longitude":..},...]}}.
 * The center and each boundary point become Coordinates on a new SpiderReachRangeResponse.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.requests.GsonRequest;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.SpiderReachRangeResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.sylevia.commons.logging.Logger;

public class SpiderReachRangeRequest extends GsonRequest<SpiderReachRangeResponse> {
	
	public SpiderReachRangeRequest(String url, 
			Map<String, String> headers, Map<String, String> params, Response.Listener<SpiderReachRangeResponse> listener,
			Response.ErrorListener errorListener) {
		super(url, SpiderReachRangeResponse.class, headers, params, listener, errorListener);
	}

	@Override
	protected Response<SpiderReachRangeResponse> parseNetworkResponse(NetworkResponse response) {
		Response<SpiderReachRangeResponse> result;
		// The response object is created up front and filled step by step, and it reaches the
		// listener only through the success result at the end.
		SpiderReachRangeResponse spiderReachRangeResponse  = new SpiderReachRangeResponse();
		try {
			List<Coordinates> spiderPoints = new ArrayList<>();
			String jsonStr ;
			// The body text comes from ungzipResponse when isGziped matches the headers, or
			// otherwise from a charset decode using the headers.
			if(isGziped(response.headers))
				jsonStr = ungzipResponse(response);
			else
				jsonStr = new String (response.data,
						HttpHeaderParser.parseCharset(response.headers));
			Gson gson = new Gson();
			JsonObject jsonObject = gson.fromJson(jsonStr, JsonObject.class);

			JsonObject reachableRangeObj = jsonObject.getAsJsonObject("reachableRange");

			JsonObject centerPointObj = reachableRangeObj.getAsJsonObject("center");

			double centerLatitude = centerPointObj.get("latitude").getAsDouble();
		    double centerLongitude = centerPointObj.get("longitude").getAsDouble();

			spiderReachRangeResponse.setCenter(new Coordinates(centerLatitude, centerLongitude));

            JsonArray spiderPointsArray = reachableRangeObj.getAsJsonArray("boundary");

            // Boundary points keep the order of the JSON array, and an empty boundary array gives
            // an empty point list.
            for (JsonElement element : spiderPointsArray) {
                JsonObject pointObj = element.getAsJsonObject();
                double latitude = pointObj.get("latitude").getAsDouble();
                double longitude = pointObj.get("longitude").getAsDouble();
                spiderPoints.add(new Coordinates(latitude, longitude));
            }
			spiderReachRangeResponse.setPoints(spiderPoints);

			// A null cache entry means Volley writes nothing to its cache for this reply, unlike
			// the search request, which keeps the parsed cache headers.
			result = Response.success(spiderReachRangeResponse, null);

		} catch(JsonSyntaxException | IOException e) {
			// Malformed JSON, or a failure while reading the body, is logged and reported to the
			// error listener as a ParseError.
			Logger.d("Error occurred in parsing response for Spider Reach range: ", e);
			result = Response.error(new ParseError(e));
		} 

		return result;		
	}	


}
