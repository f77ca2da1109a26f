/*
 * Builds a Tracks object from its JSON form. The set of track states under the "tracks" key is
 * deserialized through the Gson context, and the tag and timestamp come from inherited helpers.
 * The result is made with the package constructor, so every parsed Tracks is marked as locally
 * modified.
 */
package com.obsatro.navcloud.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.obsatro.navcloud.client.domain.TrackState;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Set;

public class TracksJsonSerializerDeserializer extends NavCloudEntitySetJsonSerializer<Set<TrackState>> {

    private static final String VALUE = "tracks";

    @Override
    public Tracks parseJson(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        // A non-object element makes Gson throw an IllegalStateException here.
        final JsonObject jsonTree = json.getAsJsonObject();
        final Set<TrackState> tracks = getValue(context, jsonTree);
        final String tag = getTag(jsonTree);
        final Date timestamp = getTimestamp(context, jsonTree);
        return new Tracks(tracks, timestamp, tag);
    }

    private Set<TrackState> getValue(final JsonDeserializationContext context, final JsonObject jsonObject) {
        final JsonElement tracksJson =
                jsonObject.get(getValueKey());

        // The anonymous TypeToken subclass keeps the generic element type, so Gson deserializes
        // TrackState elements and not raw maps.
        final Type type = new TypeToken<Set<TrackState>>() {
        }.getType();

        return context.deserialize(tracksJson, type);
    }

    @Override
    protected String getValueKey() {
        // Used by getValue, and by the inherited serializer logic, as the JSON key that holds the
        // track states.
        return VALUE;
    }
}
