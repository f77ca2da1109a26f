/*
 * Turns a JSON object into a Favorites collection. The set of favorite states is read from the
 * "favorites" key through the Gson context, while the tag and timestamp come from the inherited
 * helpers.
 */
package com.obsatro.navcloud.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.obsatro.navcloud.client.domain.FavoriteState;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Set;

/**
 * A custom (de)serializer implementation for Favorites.
 */
public class FavoritesJsonSerializerDeserializer extends NavCloudEntitySetJsonSerializer<Set<FavoriteState>> {
    private static final String VALUE = "favorites";
    
    @Override
    protected String getValueKey() {
        return VALUE;
    }
    
    @Override
    public Favorites parseJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
        final JsonObject jsonTree = json.getAsJsonObject();
        final Set<FavoriteState> favorites = getValue(context, jsonTree);
        final String tag = getTag(jsonTree);
        final Date timestamp = getTimestamp(context, jsonTree);
        
        // The three-argument constructor marks the result as local; FavoritesCreator later turns
        // it into a server-side instance with makeNonLocal.
        return new Favorites(favorites, timestamp, tag);
    }
    
    private Set<FavoriteState> getValue(JsonDeserializationContext context, JsonObject jsonObject) {
        final JsonElement favoritesJson = jsonObject.get(getValueKey());
        // An anonymous TypeToken subclass keeps the generic element type, which a plain Set class
        // literal would lose to erasure.
        final Type type = new TypeToken<Set<FavoriteState>>() {}.getType();
        return context.deserialize(favoritesJson, type);
    }
    
}
