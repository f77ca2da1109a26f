/*
 * Immutable route value: a nullable destination plus a RouteAttributes holding origin and
 * waypoints. The builder creates attributes only when an origin or a waypoint is set. RouteBuilder
 * checks the combinations before building, while the public constructors make the empty route or a
 * destination-only route. The getters return null or an empty list when attributes is absent.
 * equals, hashCode and toString go through those getters, so a route without attributes compares
 * equal to one whose attributes are empty.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The route of an {@link com.obsatro.navcloud.client.ActiveRoute}: a destination, optionally with an origin and
 * waypoints. The empty route (no destination) means there is no active route.
 */
@ParametersAreNonnullByDefault
public class Route implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable
    private final Location destination;

    /**
     * Null when there is no origin and no waypoints, so a destination-only route carries no
     * attributes object.
     */
    @Nullable
    private final RouteAttributes attributes;

    /**
     * Builder for {@link Route}.
     */
    public static class RouteBuilder {
        @Nullable
        private Location destination;
        @Nullable
        private Location origin;
        /**
         * Starts empty rather than null so that build can call isEmpty and contains without a null
         * check.
         */
        private List<Location> waypoints = ImmutableList.of();

        RouteBuilder() {
        }

        public RouteBuilder setDestination(@Nullable Location destination) {
            this.destination = destination;
            return this;
        }

        public RouteBuilder setOrigin(@Nullable Location origin) {
            this.origin = origin;
            return this;
        }

        public RouteBuilder setWaypoints(@Nullable List<Location> waypoints) {
            // A null list means no waypoints. A non-null list is kept as given until build, where
            // RouteAttributes copies it if attributes are made.
            this.waypoints = waypoints == null ? ImmutableList.<Location>of() : waypoints;
            return this;
        }

        /**
         * @return the route.
         * @throws IllegalArgumentException when an origin or waypoints are given without a destination, or a
         *         waypoint is {@code null}.
         */
        public Route build() {
            // Example: origin A without a destination fails. Destination B alone passes, and so
            // does nothing at all, giving the destination-only or the empty route.
            Preconditions.checkArgument(destination != null || (origin == null && waypoints.isEmpty()),
                    "A route with an origin or waypoints needs a destination");
            // Checked here before RouteAttributes copies the list, so a null waypoint ends in this
            // IllegalArgumentException.
            Preconditions.checkArgument(!waypoints.contains(null), "Waypoints cannot be null");
            // Attributes are made only when an origin or a waypoint exists. Because
            // RouteAttributes copies the waypoints, changing the list passed to setWaypoints after
            // build does not alter the route.
            return new Route(destination, origin == null && waypoints.isEmpty() ? null : new RouteAttributes(origin, waypoints));
        }
    }

    /**
     * The empty route: no destination and no attributes, which stands for no active route.
     */
    public Route() {
        this(null, null);
    }

    public Route(@Nullable Location destination) {
        this(destination, null);
    }

    private Route(@Nullable Location destination, @Nullable RouteAttributes attributes) {
        this.destination = destination;
        this.attributes = attributes;
    }

    public static RouteBuilder routeBuilder() {
        return new RouteBuilder();
    }

    @Nullable
    public Location getDestination() {
        return destination;
    }

    @Nullable
    public Location getOrigin() {
        return attributes == null ? null : attributes.getOrigin();
    }

    public List<Location> getWaypoints() {
        return attributes == null ? ImmutableList.<Location>of() : attributes.getWaypoints();
    }

    @Override
    public int hashCode() {
        // Hashes the derived origin and waypoint list rather than the attributes field, so it
        // agrees with equals.
        return Objects.hashCode(destination, getOrigin(), getWaypoints());
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof Route)) {
            return false;
        }
        Route route = (Route) other;
        return Objects.equal(destination, route.destination) && Objects.equal(getOrigin(), route.getOrigin())
                && getWaypoints().equals(route.getWaypoints());
    }

    @Override
    public String toString() {
        // omitNullValues drops destination and origin when absent. getWaypoints never returns
        // null, so waypoints is always printed, as [] when empty.
        return MoreObjects.toStringHelper(this).omitNullValues().add("destination", destination)
                .add("origin", getOrigin()).add("waypoints", getWaypoints()).toString();
    }
}
