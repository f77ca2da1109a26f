/*
 * Defines the local track store that the sync tasks work against. It can read a track's last
 * stored chunk hash, delete tracks, push tracks with their chunks, and list local ids split into
 * live and deleted. Failures come as TrackSynchronizationHandlerException, whose recoverable flag
 * tells the tasks whether another attempt makes sense; TrackDeleter and TrackDownloader turn a
 * non-recoverable one into UnrecoverableTaskException.
 */
package com.obsatro.navcloud.client.android.tracks;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.domain.PointsChunk;
import com.obsatro.navcloud.client.domain.TrackState;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

public interface TrackSynchronizationHandler {
    String getLastAvailablePointsChunk(UUID trackId) throws TrackSynchronizationHandlerException, InterruptedException;

    void delete(UUID... trackIds) throws TrackSynchronizationHandlerException, InterruptedException;

    /**
     * Each track maps to the chunks to store; TrackDownloader sends an empty list to update only
     * metadata.
     */
    void pushTracks(Map<TrackState, List<PointsChunk>> tracks) throws TrackSynchronizationHandlerException, InterruptedException;

    TrackIds getAllTrackIds() throws TrackSynchronizationHandlerException;

    @ParametersAreNonnullByDefault
    static class TrackIds {
        private Set<UUID> nonDeletedIds;
        private Set<UUID> deletedIds;

        public Set<UUID> getNonDeletedIds() {
            return nonDeletedIds;
        }

        public Set<UUID> getDeletedIds() {
            return deletedIds;
        }

        public TrackIds(Set<UUID> nonDeletedIds, Set<UUID> deletedIds) {
            // Both sets are required; a null one throws NullPointerException here.
            Preconditions.checkNotNull(nonDeletedIds);
            Preconditions.checkNotNull(deletedIds);

            this.nonDeletedIds = nonDeletedIds;
            this.deletedIds = deletedIds;
        }
    }

    /**
     * As a class nested in an interface, it is implicitly public and static.
     */
    public class TrackSynchronizationHandlerException extends Exception {
        private final boolean recoverable;

        public TrackSynchronizationHandlerException(String message, boolean recoverable) {
            super(message);
            this.recoverable = recoverable;
        }

        public TrackSynchronizationHandlerException(String message) {
            // Failures are recoverable by default.
            this(message, true);
        }

        /**
         * Returns this so a cause can be attached inline when throwing. Throwable.initCause throws
         * IllegalStateException if a cause was already set, so it can be called once.
         */
        public TrackSynchronizationHandlerException withCause(Throwable cause) {
            initCause(cause);
            return this;
        }

        /**
         * @return True if exception should get another chance, false if it's unrecoverable and no more retries should be made.
         */
        public boolean isRecoverable() {
            return recoverable;
        }
    }
}
