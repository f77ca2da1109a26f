package com.obsatro.navcloud.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.obsatro.navcloud.client.domain.Location;
import com.obsatro.navcloud.client.domain.NavCloudEntity;
import com.obsatro.navcloud.client.domain.Route;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An immutable entity that represents an active route. A new active route is created when a change is made to its
 * route data or meta data. The entity includes a tag and timestamp as its meta data.
 */
@ParametersAreNonnullByDefault
public class ActiveRoute extends NavCloudEntity<Route> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The entity type for {@link ActiveRoute} entities.
     */
    public static final String ENTITY_TYPE = "active_route";

    /**
     * The value for the elapsed time of device at which this active route was created that is equal to Long.MIN_VALUE (-9223372036854775808)
     * means that the elapsed time is not known yet.
     */
    public static final long NO_ELAPSED_TIME = Long.MIN_VALUE;

    /**
     * The root value for the sequence of ActiveRoute entities, with an empty route and a timestamp of 0.
     */
    public static final ActiveRoute ROOT = new ActiveRoute(new Route(), new Date(0), NO_ELAPSED_TIME, null);

    /**
     * Set from the elapsed time provider on local creation. It is NO_ELAPSED_TIME when unknown,
     * for example for routes parsed from JSON.
     */
    private final long elapsedTimeAtCreation;

    /**
     * This constructor always marks the route as local. Only makeNonLocal produces a non-local
     * instance.
     */
    ActiveRoute(final Route routeData, final Date timeStamp, final long elapsedTimeAtCreation, @Nullable final String tag) {
        super(routeData, timeStamp, tag, true);
        this.elapsedTimeAtCreation = elapsedTimeAtCreation;
    }

    private ActiveRoute(final Route routeData, final Date timeStamp, final long elapsedTimeAtCreation, @Nullable final String tag, final boolean isLocal) {
        super(routeData, timeStamp, tag, isLocal);
        this.elapsedTimeAtCreation = elapsedTimeAtCreation;
    }

    /**
     * Creates a new active route.
     * This is achieved by keeping the tag the same, advancing the timestamp by one millisecond and replacing the value with the newRoute
     * Route object.
     *
     * @param newRoute the new route.
     * @return a new active route with the same tag and a timestamp one millisecond later than this active route.
     */
    public ActiveRoute withRouteData(final Route newRoute) {
        // The elapsed time is sampled here so that correctTimestamp can measure how long ago this
        // route was made. Starting from ROOT, the first route gets timestamp 1.
        return new ActiveRoute(newRoute, new Date(getTimeStamp().getTime() + 1), getSystemCurrentElapsedTime(), getTag());
    }

    @VisibleForTesting
    long getSystemCurrentElapsedTime() {
        return ElapsedTimeProviderHolder.getProvider().getElapsedTime();
    }

    /**
     * Correct timestamp of this ActiveRoute. Adjusts the timestamp of this ActiveRoute to match ActiveRoute timestamps of other devices.
     * This is done by offsetting the "current" timestamp time with the difference of the elapsed time since creation of this ActiveRoute
     * and the current elapsed time if this ActiveRoute is created locally (the elapsed time known). The result is ensured to be not earlier
     * than the initial ActiveRoute timestamp.
     *
     * @param serverDate the system date that is obtained from the server for the correction.
     * @return the modified active route entity with the timestamp corrected.
     */
    public ActiveRoute correctTimestamp(final long serverDate) {
        // Only routes with a known creation elapsed time are corrected. Parsed routes come back as
        // the same instance.
        if (getElapsedTimeAtCreation() != NO_ELAPSED_TIME) {
            final long timeElapsed = getSystemCurrentElapsedTime() - getElapsedTimeAtCreation();
            // Example: serverDate 10000 and 3000 elapsed since creation give 7000. If this route's
            // timestamp is already 8000, it stays 8000.
            final long currentTimestamp = Math.max(serverDate - timeElapsed, getTimeStamp().getTime());
            // Rebuilt through the local constructor, so the result is local even if this route was
            // not. The creation elapsed time is kept, so later corrections measure from the same
            // origin.
            return new ActiveRoute(getRouteData(), new Date(currentTimestamp), getElapsedTimeAtCreation(), getTag());
        } else {
            return this;
        }
    }

    /**
     * Creates a new active route.
     * This is achieved by keeping the value stored in this ActiveRoute and replacing the timestamp with the given timestamp.
     *
     * @param timestamp the new timestamp value.
     * @return a new active route with the given timestamp.
     */
    public ActiveRoute withTimestamp(final long timestamp) {
        // Keeps the creation elapsed time and the tag, but resets the local flag to true.
        return new ActiveRoute(getRouteData(), new Date(timestamp), getElapsedTimeAtCreation(), getTag());
    }

    ActiveRoute makeNonLocal() {
        // Copies every field and clears only the local flag.
        return new ActiveRoute(getRouteData(), getTimeStamp(), getElapsedTimeAtCreation(), getTag(), false);
    }

    /**
     * @return the contents of this ActiveRoute.
     */
    public Route getRouteData() {
        return getValue();
    }

    /**
     * @return the elapsed time (a monotonic clock value) when this ActiveRoute was created on a certain device. Can be used for measuring
     * time passing from the creation of this ActiveRoute.
     */
    public long getElapsedTimeAtCreation() {
        return elapsedTimeAtCreation;
    }

    /**
     * Checks whether this is an initial ActiveRoute instance.
     *
     * @return whether the entity has the routes and timestamp equal to the ROOT entity.
     * Tags are not checked.
     */
    public boolean isInitial() {
        // Tags and elapsed time are ignored. A route derived from ROOT by withRouteData is never
        // initial, because its timestamp is at least 1.
        return (ROOT.getRouteData().equals(getRouteData())) && ROOT.getTimeStamp().equals(getTimeStamp());
    }

    /**
     * Returns PII-safe properties of an Active Route.
     */
    @Override
    public StringBuilder toPiiSafeStringBuilder() {
        final StringBuilder result = super.toPiiSafeStringBuilder();
        final Location destination = getValue().getDestination();
        if (destination != null) {
            result.append("destination: ").append(destination.toPiiSafeString());
        }
        final Location origin = getValue().getOrigin();
        if (origin != null) {
            result.append(", origin: ").append(origin.toPiiSafeString());
        }
        final List<Location> waypoints = getValue().getWaypoints();
        if (!waypoints.isEmpty()) {
            // Lists.transform is a lazy view, evaluated once here when append calls toString. Null
            // waypoints print as empty strings.
            result.append(", waypoints: ").append(Lists.transform(waypoints, new Function<Location, String>() {
                @Nullable
                @Override
                public String apply(@Nullable final Location input) {
                    return input == null ? "" : input.toPiiSafeString();
                }
            }));
        }
        // Closes the text started by the base class builder, after the optional destination,
        // origin and waypoint parts.
        result.append(']');
        return result;
    }
}
