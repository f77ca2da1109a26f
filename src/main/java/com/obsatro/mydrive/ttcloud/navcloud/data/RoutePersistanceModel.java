/*
 * Keeps the active route response in memory and mirrors it as Gson JSON under one key in a private
 * SharedPreferences file. The saved value is read lazily on the first getActiveRoute, and from
 * then on only the in-memory copy is returned. Setting a route writes it; setting null or clearing
 * removes the key. A missing key or unparsable JSON yields Optional.absent.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * Stores and reads the active route from persistance.
 */
/* Package */ class RoutePersistanceModel {

    private static final String PREFERENCES_NAME = "route_manager_data";
    /**
     * Key of the single saved entry holding the serialized route response.
     */
    private static String SERIALIZED_TEMPORARY_DESTINATION_AND_ROUTE = "serialized_temp_destination_and_route";

    private final Context mContext;
    /**
     * Null means not yet read from preferences; absent means read or set and there is no route.
     */
    private Optional<CalculateRouteResponse> mCurrentRoute;

    public RoutePersistanceModel(Context context) {
        mContext = context;
    }

    private SharedPreferences.Editor getEditor() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.edit();
    }

    /**
     * Each write uses a fresh Gson and apply, so the preference is committed to disk
     * asynchronously.
     */
    private void serializePreference(String preferenceName, Object object) {
        SharedPreferences.Editor editor = getEditor();
        Gson gson = new Gson();
        String jsonObject = gson.toJson(object);
        editor.putString(preferenceName, jsonObject);
        editor.apply();
    }

    private void removePreference(String preferenceName) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(preferenceName);
        editor.apply();
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    private <T> Optional<T> readPreference(String preferenceName, Class<T> klass) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Optional<T> returnValue;

        // Both a missing key and a JSON parse failure produce absent; a value that Gson parses to
        // null also becomes absent through fromNullable.
        if (preferences.contains(preferenceName)) {
            String serializedData = preferences.getString(preferenceName, null);
            Gson gson = new Gson();
            try {
                returnValue = Optional.fromNullable(gson.fromJson(serializedData, klass));
            } catch (Exception ex) {
                returnValue = Optional.absent();
            }
        } else {
            returnValue = Optional.absent();
        }
        return returnValue;
    }

    public Optional<CalculateRouteResponse> getActiveRoute() {
        // Preferences are read only once; after that, changes to the file made elsewhere are not
        // seen.
        if (mCurrentRoute == null) {
            mCurrentRoute = readPreference(SERIALIZED_TEMPORARY_DESTINATION_AND_ROUTE, CalculateRouteResponse.class);
        }

        return mCurrentRoute;
    }

    public void clearActiveRoute() {
        setActiveRoute(null);
    }

    /**
     * Preferences are written or removed first, and then the in-memory copy is set so the next
     * getActiveRoute skips the read.
     */
    public void setActiveRoute(CalculateRouteResponse route) {
        if (route == null) {
            deleteRoute();
        } else {
            storeRoute(route);
        }
        mCurrentRoute = Optional.fromNullable(route);
    }

    private void storeRoute(CalculateRouteResponse route) {
        serializePreference(SERIALIZED_TEMPORARY_DESTINATION_AND_ROUTE, route);
    }

    private void deleteRoute() {
        removePreference(SERIALIZED_TEMPORARY_DESTINATION_AND_ROUTE);
    }
}
