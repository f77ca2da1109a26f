package com.obsatro.navcloud.client.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A point inside a track.
 */
@ParametersAreNonnullByDefault
public class TrackPoint {

    /**
     * The JSON field name is "location", so renaming the Java field does not change the serialized
     * form.
     */
    @SerializedName("location")
    private final Coordinates coordinates;
    @Nullable
    private final Integer altitude;
    @Nullable
    private final Long timestamp;

    /**
     * Constructor. Should only be called by {@link TrackPointBuilder}.
     *
     * @param coordinates The {@link Coordinates} holding latitude and longitude.
     * @param altitude the altitude.
     * @param timestamp the timestamp.
     */
    public TrackPoint(Coordinates coordinates, @Nullable Integer altitude, @Nullable Long timestamp) {
        // No null check here; only the builder rejects null coordinates, so direct callers can
        // store null.
        this.coordinates = coordinates;
        this.altitude = altitude;
        this.timestamp = timestamp;
    }

    /**
     * Get the {@link Coordinates} holding the latitude and longitude of this point.
     *
     * @return the coordinates.
     */
    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * Get the altitude.
     *
     * @return the altitude.
     */
    @Nullable
    public Integer getAltitude() {
        return altitude;
    }

    /**
     * Get the timestamp.
     *
     * @return the timestamp.
     */
    @Nullable
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; keep the two in step when adding a field.
        return Objects.hashCode(coordinates, altitude, timestamp);
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to the typed overload; instanceof is false for null, so null is never equal.
        return obj instanceof TrackPoint && equals((TrackPoint) obj);
    }

    /**
     * Test whether this point equals the one provided.
     *
     * @param other the point to compare with.
     * @return whether this point is equal to the one provided.
     */
    public boolean equals(@Nullable TrackPoint other) {
        // && binds tighter than ||, so the same instance returns true at once and a null other
        // returns false before any field is read.
        return this == other || other != null && Objects.equal(coordinates, other.coordinates) && Objects.equal(altitude, other.altitude) && Objects.equal(timestamp, other.timestamp);
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("coordinates", coordinates)
                .add("altitude", altitude)
                .add("timestamp", timestamp)
                .toString();
    }

    /**
     * Builder for {@link TrackPoint} instances.
     */
    @ParametersAreNonnullByDefault
    public static class TrackPointBuilder {

        @Nullable
        private Integer altitude;
        @Nullable
        private Long timestamp;
        private Coordinates coordinates;

        /**
         * Constructor.
         *
         * @param coordinates the coordinates
         */
        public TrackPointBuilder(Coordinates coordinates) {
            // Throws NullPointerException on null, so build() never sees null coordinates.
            this.coordinates = Preconditions.checkNotNull(coordinates);
        }

        /**
         * Create a new instance.
         *
         * @param coordinates the Coordinates
         * @return new instance
         */
        public static TrackPointBuilder create(Coordinates coordinates) {
            return new TrackPointBuilder(coordinates);
        }

        /**
         * Set the timestamp.
         *
         * @param timestamp the timestamp
         * @return this builder
         */
        public TrackPointBuilder setTimestamp(@Nullable Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Set the altitude.
         *
         * @param altitude the altitude
         * @return this builder
         */
        public TrackPointBuilder setAltitude(@Nullable Integer altitude) {
            this.altitude = altitude;
            return this;
        }

        /**
         * Set the {@link Coordinates} for this point, holding latitude and longitude.
         *
         * @param coordinates the coordinates
         * @return this builder
         */
        public TrackPointBuilder setCoordinates(Coordinates coordinates) {
            this.coordinates = Preconditions.checkNotNull(coordinates);
            return this;
        }

        /**
         * Build the immutable {@link TrackPoint} instance.
         *
         * @return the point
         */
        public TrackPoint build() {
            // Altitude and timestamp stay null unless set. The builder can be reused, and each
            // call returns a new point.
            return new TrackPoint(coordinates, altitude, timestamp);
        }
    }
}
