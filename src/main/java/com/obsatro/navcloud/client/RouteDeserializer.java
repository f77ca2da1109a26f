/*
 * Gson deserializer that builds a Route from the top-level "attributes" and "destination" members,
 * delegating each to the context for RouteAttributes and Location.
 */
package com.obsatro.navcloud.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.obsatro.navcloud.client.domain.Location;
import com.obsatro.navcloud.client.domain.Route;
import com.obsatro.navcloud.client.domain.RouteAttributes;

import java.lang.reflect.Type;

/**
 * Json deserializer for Routes. It assumes they are format with the attributes and destination object on the high level of the given
 * json doc.
 */
public class RouteDeserializer implements JsonDeserializer<Route> {

    @Override
    public Route deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws when the document is not a JSON object.
        RouteAttributes attributes = context.deserialize(json.getAsJsonObject().get("attributes"), RouteAttributes.class);
        Location destination = context.deserialize(json.getAsJsonObject().get("destination"), Location.class);

        try {
            Route.RouteBuilder routeBuilder = Route.routeBuilder().setDestination(destination);

            // When attributes are absent, the route gets only a destination, with no waypoints or
            // origin.
            if (attributes != null) {
                routeBuilder.setWaypoints(attributes.getWaypoints()).setOrigin(attributes.getOrigin());
            }

            return routeBuilder.build();
        } catch (IllegalArgumentException e) {
            // A rejected builder value becomes a NavCloudCommunicationException, and the original
            // exception is not attached as a cause.
            throw new NavCloudCommunicationException("Cannot parse Route");
        }

    }
}
