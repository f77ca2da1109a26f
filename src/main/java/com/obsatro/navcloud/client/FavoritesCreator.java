package com.obsatro.navcloud.client;

import com.google.gson.JsonObject;

/**
 * A simple builder for {@link Favorites} objects.
 */
public class FavoritesCreator {
    
    private FavoritesCreator() {
        // static class - no objects
    }
    
    /**
     * Create a Favorites object from the provided Json.
     * 
     * @param json the Json representing the Favorites.
     * 
     * @return a Favorites instance.
     * 
     */
    public static Favorites favorites(JsonObject json) {
        // Parsed favorites are marked non-local. Favorites built by the deserializer would
        // otherwise stay local.
        return NavCloudClient.getGson().fromJson(json, Favorites.class).makeNonLocal();
    }
    
}
