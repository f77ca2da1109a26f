/*
 * Routing of the NavKit worker stand-in (NavKitWorkerStandIn), standing in for the online routing service's
 * calculateRoute. A leg runs from its start along the meridian to the latitude of its end, then along that
 * parallel to the end (a point every 250 m at most, 2000 a stretch); its length is that polyline's. A car drives 30 km/h within
 * 3 km of either end of a leg and 90 km/h in between; a pedestrian walks 5 km/h. With traffic, a car loses 30 % of
 * its time near the ends on weekday rush hours (7-9 and 16-18 h) and 5 % otherwise: that is the traffic delay,
 * included in the travel time as the real service does.
 */
package standin.navkitworker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class RouteCalculator {

    private static final double EARTH_RADIUS_METERS = 6371008.8;
    private static final double MAX_POINT_SPACING_METERS = 250;
    private static final int MAX_POINTS_PER_SEGMENT = 2000;
    private static final double URBAN_METERS = 3000;
    private static final double URBAN_SPEED = 30 / 3.6;
    private static final double HIGHWAY_SPEED = 90 / 3.6;
    private static final double WALKING_SPEED = 5 / 3.6;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private RouteCalculator() {
    }

    /** One leg: its polyline, length and the times it takes. */
    static final class Leg {
        final List<double[]> points = new ArrayList<>();
        double lengthMeters;
        double urbanSeconds;
        double freeFlowSeconds;
    }

    /**
     * A leg here ignores the road network, which the real routing service follows. Its points and
     * length come only from the meridian-then-parallel polyline between the two points.
     */
    static Leg leg(final double[] from, final double[] to, final boolean pedestrian) {
        final Leg leg = new Leg();
        leg.points.add(from);
        addSegment(leg.points, new double[]{to[0], from[1]});
        addSegment(leg.points, to);
        for (int i = 1; i < leg.points.size(); i++) {
            leg.lengthMeters += distance(leg.points.get(i - 1), leg.points.get(i));
        }
        if (pedestrian) {
            leg.freeFlowSeconds = leg.lengthMeters / WALKING_SPEED;
        } else {
            final double urbanMeters = Math.min(leg.lengthMeters, 2 * URBAN_METERS);
            leg.urbanSeconds = urbanMeters / URBAN_SPEED;
            leg.freeFlowSeconds = leg.urbanSeconds + (leg.lengthMeters - urbanMeters) / HIGHWAY_SPEED;
        }
        return leg;
    }

    /** the delay, in seconds, of a car's leg departing at the given time */
    static long trafficDelay(final Leg leg, final ZonedDateTime departure) {
        final int hour = departure.getHour();
        final boolean weekday = departure.getDayOfWeek() != DayOfWeek.SATURDAY
                && departure.getDayOfWeek() != DayOfWeek.SUNDAY;
        final boolean rushHour = weekday && (hour >= 7 && hour < 9 || hour >= 16 && hour < 18);
        // The delay is a fixed share of the urban time, picked by weekday and hour alone. The real
        // service takes it from traffic data instead.
        return Math.round(leg.urbanSeconds * (rushHour ? 0.30 : 0.05));
    }

    /**
     * The calculateRoute answer for the asked points.
     *
     * @param departure when the route starts
     */
    static JsonObject route(final List<double[]> locations, final boolean pedestrian, final boolean traffic,
                            final ZonedDateTime departure) {
        final JsonArray legs = new JsonArray();
        ZonedDateTime legDeparture = departure;
        long length = 0;
        long delay = 0;
        for (int i = 1; i < locations.size(); i++) {
            final Leg leg = leg(locations.get(i - 1), locations.get(i), pedestrian);
            final long legDelay = traffic && !pedestrian ? trafficDelay(leg, legDeparture) : 0;
            final long legTime = Math.round(leg.freeFlowSeconds) + legDelay;
            final ZonedDateTime legArrival = legDeparture.plusSeconds(legTime);
            final JsonObject legJson = new JsonObject();
            legJson.add("summary", summary(Math.round(leg.lengthMeters), legTime, legDelay, legDeparture, legArrival));
            final JsonArray points = new JsonArray();
            for (double[] point : leg.points) {
                final JsonObject pointJson = new JsonObject();
                pointJson.addProperty("latitude", round(point[0]));
                pointJson.addProperty("longitude", round(point[1]));
                points.add(pointJson);
            }
            legJson.add("points", points);
            legs.add(legJson);
            length += Math.round(leg.lengthMeters);
            delay += legDelay;
            legDeparture = legArrival;
        }
        final JsonObject route = new JsonObject();
        route.add("summary", summary(length, departure.until(legDeparture, java.time.temporal.ChronoUnit.SECONDS),
                delay, departure, legDeparture));
        route.add("legs", legs);
        final JsonArray routes = new JsonArray();
        routes.add(route);
        final JsonObject answer = new JsonObject();
        answer.addProperty("formatVersion", "0.0.12");
        answer.addProperty("copyright", "NavKit worker stand-in: routes computed from the asked points");
        answer.add("routes", routes);
        return answer;
    }

    /** the travel time, in seconds, of the whole route departing at the given time */
    static long travelSeconds(final List<double[]> locations, final boolean pedestrian, final boolean traffic,
                              final ZonedDateTime departure) {
        ZonedDateTime time = departure;
        for (int i = 1; i < locations.size(); i++) {
            final Leg leg = leg(locations.get(i - 1), locations.get(i), pedestrian);
            time = time.plusSeconds(Math.round(leg.freeFlowSeconds)
                    + (traffic && !pedestrian ? trafficDelay(leg, time) : 0));
        }
        return departure.until(time, java.time.temporal.ChronoUnit.SECONDS);
    }

    private static JsonObject summary(final long length, final long travelTime, final long delay,
                                      final ZonedDateTime departure, final ZonedDateTime arrival) {
        final JsonObject summary = new JsonObject();
        summary.addProperty("lengthInMeters", length);
        summary.addProperty("travelTimeInSeconds", travelTime);
        summary.addProperty("trafficDelayInSeconds", delay);
        summary.addProperty("departureTime", ISO.format(departure));
        summary.addProperty("arrivalTime", ISO.format(arrival));
        return summary;
    }

    /** Adds points from the last one to {@code to}, evenly spaced. */
    private static void addSegment(final List<double[]> points, final double[] to) {
        final double[] from = points.get(points.size() - 1);
        final int steps = (int) Math.min(MAX_POINTS_PER_SEGMENT, Math.ceil(distance(from, to) / MAX_POINT_SPACING_METERS));
        for (int step = 1; step <= steps; step++) {
            final double f = (double) step / steps;
            points.add(new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
    }

    /** great-circle distance in metres (haversine) */
    static double distance(final double[] a, final double[] b) {
        final double dLat = Math.toRadians(b[0] - a[0]);
        final double dLon = Math.toRadians(b[1] - a[1]);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double round(final double degrees) {
        return Math.round(degrees * 1e5) / 1e5;
    }
}
