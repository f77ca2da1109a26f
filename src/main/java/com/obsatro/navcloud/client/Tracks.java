/*
 * Holds the set of track states as a CRDT entity with a timestamp, an optional tag and a
 * local-modification flag. Every constructor and copy stores the elements in a new ImmutableSet,
 * so an instance never shares the caller's set. When one element appears in several states,
 * converge folds them into one with TrackState.merge. toPiiSafeStringBuilder adds each track's id,
 * modification time and chunks to the base description.
 */
package com.obsatro.navcloud.client;

import com.google.common.collect.ImmutableSet;
import com.obsatro.navcloud.client.domain.Track;
import com.obsatro.navcloud.client.domain.TrackState;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

public class Tracks extends CrdtSet<Track, TrackState, Tracks> {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_TYPE = "tracks";

    private static final Set<TrackState> ROOT_ELEMENTS = ImmutableSet.of();

    /**
     * Empty starting value: no elements, epoch timestamp and no tag; it goes through the package
     * constructor, so it is marked as locally modified.
     */
    public static final Tracks ROOT = new Tracks(ROOT_ELEMENTS, new Date(0), null);

    Tracks(final Set<TrackState> value, final Date timeStamp, @Nullable final String tag) {
        // Package-level entry point used by the JSON deserializer; every instance built through it
        // is flagged as locally modified.
        super(value, timeStamp, tag, true);
    }

    protected Tracks(final Set<TrackState> value, final Date timeStamp, @Nullable final String tag,
                     final boolean locallyModified) {
        // Copying into an ImmutableSet means later changes to the caller's set have no effect
        // here, and a null element fails with a NullPointerException.
        super(new ImmutableSet.Builder<TrackState>().addAll(value).build(), timeStamp, tag, locallyModified);
    }

    @Override
    protected Tracks copy(final Set<TrackState> copiedValue, final Date timeStamp,
                          final String tag, final boolean locallyModified) {
        return new Tracks(new ImmutableSet.Builder<TrackState>().addAll(copiedValue).build(), timeStamp, tag,
                locallyModified);
    }

    @Override
    protected Tracks copy(final Set<TrackState> copiedValue, final Date timeStamp,
                          final String tag) {
        // This overload always marks the copy as locally modified; use the other overload to keep
        // the flag as given.
        return new Tracks(new ImmutableSet.Builder<TrackState>().addAll(copiedValue).build(), timeStamp, tag, true);
    }

    @Override
    protected Tracks copy() {
        // An exact duplicate that keeps the current elements, timestamp, tag and local flag.
        return new Tracks(getElements(), getTimeStamp(), getTag(), isLocal());
    }

    @Override
    protected TrackState converge(final Collection<TrackState> collection) {
        // An empty collection yields null.
        TrackState result = null;
        final Iterator<TrackState> iterator = collection.iterator();
        if (iterator.hasNext()) {
            result = iterator.next();
            while (iterator.hasNext()) {
                // Each later state merges the result so far into itself; for states A, B and C the
                // result is C.merge(B.merge(A)).
                result = iterator.next().merge(result);
            }
        }
        return result;

    }

    @Override
    public StringBuilder toPiiSafeStringBuilder() {
        final StringBuilder result = super.toPiiSafeStringBuilder();
        // Only the status flags, id, last-modified time and chunks of each track are printed.
        for (final TrackState trackState: getValue()) {
            final Track track = trackState.getValue();
            result.append("removed:")
                    .append(trackState.isRemoved())
                    .append(", timeCorrectionNeeded: ")
                    .append(trackState.isTimeCorrectionNeeded())
                    .append(", Track={ ")
                    .append("id: ")
                    .append(track.getId())
                    .append(", lastModified: ")
                    .append(track.getLastModified())
                    .append(", chunks: ")
                    .append(track.getChunks())
                    .append('}');
        }
        // The closing bracket ends the list that the base builder opened.
        result.append(']');
        return result;
    }
}
