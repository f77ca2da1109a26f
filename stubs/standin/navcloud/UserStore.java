// Stand-in for NavCloud's per-user storage: favourites, active route, devices, POI files and tracks, merged
// the way the client's CRDT sets expect (per element, the newer last_modified wins; on a tie, not removed wins).
package standin.navcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** One user's data. All methods are called with the store locked. */
final class UserStore {
    final String userId;
    final String username;
    String password;

    /** Favourite elements by favourite id. */
    final Map<String, JsonObject> favorites = new LinkedHashMap<>();
    long favoritesTime;
    int favoritesVersion;

    /** The route ({@code destination}, {@code attributes}) or an empty object. */
    JsonObject route = new JsonObject();
    long routeTime;
    int routeVersion;

    /** Device records ({@code id}, {@code name}, ...) and their last coordinates. */
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, JsonObject> coordinates = new LinkedHashMap<>();

    /** POI file records by id, and their contents. */
    final Map<String, JsonObject> pois = new LinkedHashMap<>();
    final Map<String, byte[]> poiContents = new LinkedHashMap<>();
    long poisTime;
    int poisVersion;

    /** Track elements by track id, and the point chunks of each track. */
    final Map<String, JsonObject> tracks = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> chunks = new LinkedHashMap<>();
    long tracksTime;
    int tracksVersion;

    UserStore(String userId, String username, String password) {
        this.userId = userId;
        this.username = username;
        this.password = password;
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static JsonObject entity(String key, Map<String, JsonObject> elements, int version, long time) {
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();
        for (JsonObject element : elements.values()) {
            array.add(element.deepCopy());
        }
        json.add(key, array);
        json.addProperty("_tag", key + "-" + version);
        json.addProperty("_timestamp", date(time));
        return json;
    }

    JsonObject favoritesJson() {
        return entity("favorites", favorites, favoritesVersion, favoritesTime);
    }

    JsonObject tracksJson() {
        return entity("tracks", tracks, tracksVersion, tracksTime);
    }

    JsonObject poisJson() {
        return entity("pois", pois, poisVersion, poisTime);
    }

    JsonObject routeJson() {
        JsonObject json = route.deepCopy();
        json.addProperty("_tag", "route-" + routeVersion);
        json.addProperty("_timestamp", date(routeTime));
        return json;
    }

    /** Merges the elements a client sent; returns whether anything changed. */
    static boolean merge(Map<String, JsonObject> stored, JsonArray incoming, String valueKey) {
        boolean changed = false;
        for (JsonElement element : incoming) {
            JsonObject state = element.getAsJsonObject();
            String id = state.getAsJsonObject(valueKey).get("id").getAsString();
            JsonObject current = stored.get(id);
            if (current == null || newer(state, current, valueKey)) {
                if (current != null && valueKey.equals("track")) {
                    // The points belong to the server: a track keeps its chunks.
                    state.getAsJsonObject(valueKey).add("chunks", current.getAsJsonObject(valueKey).get("chunks"));
                }
                changed |= !state.equals(current);
                stored.put(id, state);
            }
        }
        return changed;
    }

    private static boolean newer(JsonObject state, JsonObject current, String valueKey) {
        long time = state.getAsJsonObject(valueKey).get("last_modified").getAsLong();
        long currentTime = current.getAsJsonObject(valueKey).get("last_modified").getAsLong();
        if (time != currentTime) {
            return time > currentTime;
        }
        return removed(current) && !removed(state);
    }

    private static boolean removed(JsonObject state) {
        return state.has("removed") && state.get("removed").getAsBoolean();
    }

    /** Splits points into chunks of at most {@code size}, each named by the SHA-1 of its points. */
    static List<JsonObject> chunk(JsonArray points, int size) throws Exception {
        List<JsonObject> result = new ArrayList<>();
        for (int start = 0; start < points.size(); start += size) {
            JsonArray part = new JsonArray();
            for (int i = start; i < Math.min(points.size(), start + size); i++) {
                part.add(points.get(i));
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(part.toString().getBytes("UTF-8"));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                hash.append(String.format("%02x", b));
            }
            JsonObject chunk = new JsonObject();
            chunk.addProperty("hash", hash.toString());
            chunk.add("points", part);
            result.add(chunk);
        }
        return result;
    }

    JsonObject profile() {
        JsonObject profile = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("username", username);
        profile.add("user", user);
        profile.add("favorites", favoritesJson());
        profile.add("active_route", routeJson());
        JsonArray deviceArray = new JsonArray();
        for (JsonObject device : devices.values()) {
            deviceArray.add(device.deepCopy());
        }
        profile.add("devices", deviceArray);
        profile.add("tracks", tracksJson());
        profile.add("pois", poisJson());
        return profile;
    }
}
