/*
 * Holds a route's optional origin and its waypoints, stored as an ImmutableList copy. The
 * constructor is package-private, so only code in this package, such as Route's builder, can
 * create one. equals and hashCode read the waypoints through getWaypoints.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The optional parts of a {@link Route}: where it starts and the places it passes on the way.
 */
@ParametersAreNonnullByDefault
public class RouteAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable
    private final Location origin;

    /**
     * getWaypoints maps null to an empty list, so equals and hashCode treat a null list and an
     * empty one the same.
     */
    @Nullable
    private final List<Location> waypoints;

    RouteAttributes(@Nullable Location origin, List<Location> waypoints) {
        this.origin = origin;
        // copyOf throws a NullPointerException for a null list or a null waypoint; Route's builder
        // rules out both before calling.
        this.waypoints = ImmutableList.copyOf(waypoints);
    }

    @Nullable
    public Location getOrigin() {
        return origin;
    }

    public List<Location> getWaypoints() {
        return waypoints == null ? ImmutableList.<Location>of() : waypoints;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(origin, getWaypoints());
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof RouteAttributes && Objects.equal(origin, ((RouteAttributes) other).origin)
                && getWaypoints().equals(((RouteAttributes) other).getWaypoints());
    }
}
