/*
 * Stand-in for libcoord2ur-jni (position to NDS update region): a Robolectric shadow of Coordinate2MapUpdateRegion
 * whose static initializer loads no library. Its NDS database is the stand-in ROOT.NDS (JSON, see
 * standin.headunit.HeadUnitMaps: the installed regions with their bounding boxes) together with the update regions
 * the product offers, from the update catalog the map update engine read (MapUpdateEngine.catalogRegions).
 * A region matches a position inside its box; within a radius, by the distance from the position to its box.
 */
package standin.mapupdate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.aivi.idxproxy.mapmanagement.Coordinate2MapUpdateRegion;
import com.obsatro.aivi.idxproxy.mapmanagement.RegionsWithDistance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(Coordinate2MapUpdateRegion.class)
public class ShadowCoordinate2MapUpdateRegion {

    private static final double EARTH_RADIUS_M = 6371000.0;
    /** region id to its box {south, west, north, east} */
    private final Map<Integer, double[]> mRegions = new LinkedHashMap<>();

    /**
     * Robolectric runs this empty body in place of Coordinate2MapUpdateRegion's own static
     * initializer, so none of that class's static setup runs under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void init(String nds) {
        mRegions.clear();
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(nds)),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement p : root.getAsJsonArray("products")) {
                add(p.getAsJsonObject().getAsJsonArray("regions"));
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable database knows no regions
        }
        add(MapUpdateEngine.catalogRegions());
    }

    private void add(JsonArray regions) {
        for (JsonElement e : regions) {
            JsonObject r = e.getAsJsonObject();
            if (r.has("bbox") && !mRegions.containsKey(r.get("id").getAsInt())) {
                JsonArray b = r.getAsJsonArray("bbox");
                mRegions.put(r.get("id").getAsInt(), new double[] {b.get(0).getAsDouble(), b.get(1).getAsDouble(),
                        b.get(2).getAsDouble(), b.get(3).getAsDouble()});
            }
        }
    }

    @Implementation
    protected RegionsWithDistance[] FindRadiusRegionsByCoord(double lat, double lon, int radiusM) {
        List<RegionsWithDistance> found = new ArrayList<>();
        for (Map.Entry<Integer, double[]> r : mRegions.entrySet()) {
            long distance = Math.round(distanceToBox(lat, lon, r.getValue()));
            if (distance <= radiusM) {
                found.add(new RegionsWithDistance(distance, r.getKey()));
            }
        }
        return found.toArray(new RegionsWithDistance[0]);
    }

    @Implementation
    protected int[] FindTopMatchRegionsByCoord(double lat, double lon) {
        List<Integer> found = new ArrayList<>();
        for (Map.Entry<Integer, double[]> r : mRegions.entrySet()) {
            if (distanceToBox(lat, lon, r.getValue()) == 0) {
                found.add(r.getKey());
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }

    /** Great-circle distance in metres from the position to the nearest point of the box (0 inside). */
    private static double distanceToBox(double lat, double lon, double[] box) {
        double nearLat = Math.max(box[0], Math.min(box[2], lat));
        double nearLon = Math.max(box[1], Math.min(box[3], lon));
        double dLat = Math.toRadians(nearLat - lat);
        double dLon = Math.toRadians(nearLon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(nearLat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
