/*
 * Pairs one chunk's hash with its track points. The points are copied into an ImmutableList at
 * construction, so later changes to the caller's list do not reach the chunk.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The points of one chunk of a {@link Track}.
 */
@ParametersAreNonnullByDefault
public class PointsChunk {

    private final String hash;

    private final List<TrackPoint> points;

    public PointsChunk(String hash, List<TrackPoint> points) {
        this.hash = hash;
        // copyOf throws a NullPointerException for a null list or a null point.
        this.points = ImmutableList.copyOf(points);
    }

    public String getHash() {
        return hash;
    }

    public List<TrackPoint> getPoints() {
        return points == null ? ImmutableList.<TrackPoint>of() : points;
    }
}
