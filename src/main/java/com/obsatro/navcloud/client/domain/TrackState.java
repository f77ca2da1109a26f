package com.obsatro.navcloud.client.domain;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The state of a {@link Track} element.
 */
@ParametersAreNonnullByDefault
public class TrackState extends CrdtElementState<Track, TrackState> {
    private static final long serialVersionUID = 1L;

    private Track track;

    @Override
    public Track getValue() {
        return track;
    }

    public long getTimestamp() {
        // Reads the track's last modification time, so the track must be set before ordering or
        // merging.
        return getValue().getLastModified();
    }

    @Override
    void setValue(Track value) {
        track = value;
    }

    TrackState(CrdtElementState.Builder<Track, TrackState, Track.StateBuilder> builder) {
        super(builder.removed, builder.timeCorrectionNeeded, builder.value);
    }

    /**
     * Creates a new {@code TrackState} by merging the attributes of this track with another track. The attributes
     * are taken from the state that compares greatest; the chunks of both tracks are merged.
     *
     * @param other the other track
     * @return a merged track
     */
    public TrackState merge(TrackState other) {
        // Ties keep this state. The winner supplies the name, removed flag and time-correction
        // flag.
        TrackState newest = compareTo(other) >= 0 ? this : other;

        // Chunks come from both tracks whichever state wins, so merging never drops chunks from
        // the losing side.
        return newest.copy()
                .setChunks(getValue().mergeChunks(other.getValue()).getChunks())
                .build();
    }

    /**
     * Compares this {@link TrackState} to another state based on the following criteria:
     *
     * <ol>
     * <li>UUID of track
     * <li>timeCorrectionNeeded
     * <li>timestamp
     * <li>removed
     * <li>name
     * </ol>
     *
     * <p/>
     * If these are equal, the chunks are compared.
     *
     * @param other the other {@link TrackState}
     * @return see {@link Comparable#compareTo(Object)}
     */
    @Override
    public int compareTo(@Nullable TrackState other) {
        int result;

        if (other == null) {
            // Any state compares greater than null.
            result = 1;
        } else {

            Track otherTrack = other.getValue();

            // Order matters: different ids never reach the timestamp. A state needing time
            // correction sorts after one that does not, the later timestamp sorts after the
            // earlier one, a removed state sorts before a live one, and a null name sorts first.
            result = ComparisonChain.start()
                    .compare(getId(), other.getId())
                    .compareFalseFirst(isTimeCorrectionNeeded(), other.isTimeCorrectionNeeded())
                    .compare(getTimestamp(), other.getTimestamp())
                    .compareTrueFirst(isRemoved(), other.isRemoved())
                    .compare(getValue().getName(), otherTrack.getName(), Ordering.natural().nullsFirst())
                    .result();

            if (result == 0) {
                // Chunks only break ties, so two states are 0 only when everything listed above
                // also matches.
                result = getValue().compareChunks(otherTrack);
            }
        }

        return result;
    }

    @Override
    public UUID getId() {
        return getValue().getId();
    }

    /**
     * Creates a builder holding a copy of the track and the state information of this state.
     *
     * @return a new builder which contains the same data as this state.
     */
    public Track.StateBuilder copy() {
        // The track is copied and both state flags are carried over, so the builder rebuilds an
        // equivalent state.
        return getValue().copy().setRemoved(isRemoved())
                .setTimeCorrectionNeeded(isTimeCorrectionNeeded());
    }

}
