package com.obsatro.navcloud.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obsatro.navcloud.client.domain.Route;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Serialization and deserialization of Active Routes to and from JSON.
 */
public class ActiveRouteJsonSerializerDeserializer extends NavCloudEntityJsonSerializer<Route> {
    /**
     * Creates a new Active Route instance from a JSON element.
     */
    @Override
    public ActiveRoute parseJson(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // The whole JSON object is deserialized as the Route. The tag and the timestamp are then
        // read from the same object.
        final Route route = context.deserialize(json, Route.class);
        final JsonObject jo = json.getAsJsonObject();
        final String tag = getTag(jo);
        final Date timestamp = getTimestamp(context, jo);
        // Parsed routes carry NO_ELAPSED_TIME, so correctTimestamp returns them unchanged. They
        // are still created as local.
        return new ActiveRoute(route, timestamp, ActiveRoute.NO_ELAPSED_TIME, tag);
    }
}
