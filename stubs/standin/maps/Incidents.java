/*
 * Stand-in for the traffic incident service (see MapsStandIn): the incidents it holds that lie in the asked box,
 * those closer than CLUSTER_PX pixels to each other at the asked zoom merged into one cluster.
 */
package standin.maps;

import java.util.ArrayList;
import java.util.List;

final class Incidents {

    private static final int CLUSTER_PX = 64;

    static final class Incident {
        final double lat;
        final double lon;
        /** icon category 0..11 */
        final int category;
        /** magnitude 0..4 */
        final int type;
        final String description;
        final int length;
        /** seconds, -1 unknown */
        final int delay;

        Incident(final double lat, final double lon, final int category, final int type, final String description,
                final int length, final int delay) {
            this.lat = lat;
            this.lon = lon;
            this.category = category;
            this.type = type;
            this.description = description;
            this.length = length;
            this.delay = delay;
        }
    }

    /**
     * These eight fixed incidents are all the service knows, so a box that holds none of them
     * always gives an empty "poi" list, unlike a live incident service whose answer follows
     * current traffic.
     */
    static final Incident[] ALL = {
            new Incident(52.37450, 4.89500, 9, 1, "Roadworks, Damrak", 300, -1),
            new Incident(52.37610, 4.89740, 6, 2, "Stationary traffic, Prins Hendrikkade", 450, 240),
            new Incident(52.38350, 4.83950, 6, 3, "Stationary traffic, A10 West", 2300, 540),
            new Incident(52.33890, 4.87300, 1, 3, "Accident, A10 Zuid", 800, 900),
            new Incident(51.93700, 4.48200, 6, 4, "Queuing traffic, A20", 4100, 1260),
            new Incident(51.46000, 5.42000, 8, 1, "Lane closed, A2", 1200, 120),
            new Incident(48.85800, 2.29450, 6, 2, "Slow traffic, Quai Branly", 900, 300),
            new Incident(52.51620, 13.37700, 3, 2, "Closed for an event, Pariser Platz", 200, -1),
    };

    private Incidents() {
    }

    /**
     * {"tm": {"@id": model, "poi": [{"id", "p": {"x": lon, "y": lat}, "ic", "ty", "d", "l", "dl", "cs"}]}}
     */
    static String json(final double lat1, final double lon1, final double lat2, final double lon2, final int zoom) {
        final double south = Math.min(lat1, lat2);
        final double north = Math.max(lat1, lat2);
        final double west = Math.min(lon1, lon2);
        final double east = Math.max(lon1, lon2);
        final List<List<Incident>> cells = new ArrayList<List<Incident>>();
        for (final Incident incident : ALL) {
            if (incident.lat < south || incident.lat > north || incident.lon < west || incident.lon > east) {
                continue;
            }
            List<Incident> cluster = null;
            for (final List<Incident> cell : cells) {
                final Incident seed = cell.get(0);
                if (Math.hypot(Tiles.pixelX(incident.lon, zoom) - Tiles.pixelX(seed.lon, zoom),
                        Tiles.pixelY(incident.lat, zoom) - Tiles.pixelY(seed.lat, zoom)) < CLUSTER_PX) {
                    cluster = cell;
                    break;
                }
            }
            if (cluster == null) {
                cluster = new ArrayList<Incident>();
                cells.add(cluster);
            }
            cluster.add(incident);
        }
        final StringBuilder json = new StringBuilder("{\"tm\":{\"@id\":\"")
                .append(System.currentTimeMillis() / 60000).append("\",\"poi\":[");
        int id = 0;
        for (final List<Incident> cell : cells) {
            if (id > 0) {
                json.append(',');
            }
            double lat = 0;
            double lon = 0;
            int length = 0;
            int delay = -1;
            int type = 0;
            for (final Incident incident : cell) {
                lat += incident.lat / cell.size();
                lon += incident.lon / cell.size();
                length += incident.length;
                delay = Math.max(delay, incident.delay);
                type = Math.max(type, incident.type);
            }
            final Incident first = cell.get(0);
            json.append("{\"id\":\"").append(++id).append("\",\"p\":{\"x\":").append(lon).append(",\"y\":")
                    .append(lat).append("},\"ic\":").append(first.category).append(",\"ty\":").append(type);
            if (cell.size() == 1) {
                json.append(",\"d\":").append(Places.quote(first.description));
            }
            json.append(",\"l\":").append(length).append(",\"dl\":").append(delay)
                    .append(",\"cs\":").append(cell.size() > 1 ? cell.size() : 0).append('}');
        }
        return json.append("]}}").toString();
    }
}
