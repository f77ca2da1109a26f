/*
 * Brings the local copies of a batch of tracks up to date with the server. run first checks each
 * track's last stored chunk hash. A track whose hash is invalid is deleted locally and restarted
 * from a null hash. A track already at its last hash gets a metadata-only push, and every other
 * track is queued for download. All queued tracks go into one session request, and each chunk that
 * arrives is pushed to the handler. currentTrack follows the track being worked on so the retry
 * logic can rebuild the task without it or for it. shouldFail is set by cancel or by an
 * interrupted push, and it stops the loop and the chunk callback.
 */
package com.obsatro.navcloud.client.android.tracks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.android.UnrecoverableTaskException;
import com.obsatro.navcloud.client.domain.PointsChunk;
import com.obsatro.navcloud.client.domain.TrackState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class TrackDownloader extends TrackRunnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrackDownloader.class);

    /**
     * This is null before the first track, between the metadata phase and the first chunk, and
     * whenever no download was needed.
     */
    @Nullable
    private TrackState currentTrack;
    /**
     * It is volatile so that a value set on another thread, for example by cancel, is seen by
     * isCancelled.
     */
    private volatile boolean shouldFail = false;
    protected final AuthenticatedSession session;
    /**
     * The chunk callback only reports a track id, so it needs this lookup. If two states share an
     * id, the later one in the list wins.
     */
    private final Map<UUID, TrackState> idToTrack;

    public TrackDownloader(
            TrackSynchronizationHandler trackSynchronizationHandler,
            AuthenticatedSession session,
            List<TrackState> trackStates) {
        super(trackSynchronizationHandler, trackStates);

        this.session = session;

        idToTrack = Maps.newHashMap();
        for (TrackState trackState : trackStates) {
            idToTrack.put(trackState.getId(), trackState);
        }
    }

    @Override
    public final ActionType getActionType() {
        return ActionType.DOWNLOAD;
    }

    @Override
    public void run() throws InterruptedException, UnrecoverableTaskException {
        try {
            // A null hash means the track was just deleted locally, so its download starts with no
            // known last chunk.
            Map<TrackState, String> downloadNeeded = Maps.newHashMap(); // track state, lastSeenHash
            List<TrackState> metadataUpdateNeeded = new ArrayList<>();
            for (TrackState trackState : trackStates) {
                currentTrack = trackState;
                if (isCancelled()) {
                    throw new InterruptedException("The download should not proceed because of cancellation");
                }

                LOGGER.debug("Track Flow: Getting last hash of track {}", trackState.getValue().getName());

                String lastSeenHash = trackSynchronizationHandler.getLastAvailablePointsChunk(trackState.getId());
                LOGGER.debug("Track Flow: Last seen hash of track {} is {}", trackState.getValue().getName(), lastSeenHash);

                if (!trackState.getValue().isValidHash(lastSeenHash)) {
                    LOGGER.debug("Track Flow: track {} is getting deleted!", trackState.getValue().getName());
                    // deleting track if its last seen hash is invalid
                    trackSynchronizationHandler.delete(trackState.getId());
                    // After the delete, isLastHash below is asked about null, so a deleted track
                    // is normally queued for a full download.
                    lastSeenHash = null;
                }

                if (!trackState.getValue().isLastHash(lastSeenHash)) {
                    // track is not last one, download is needed
                    downloadNeeded.put(trackState, lastSeenHash);
                } else {
                    // track has newest points
                    metadataUpdateNeeded.add(trackState);
                }
            }
            // update tracks metadata
            for (TrackState trackState : metadataUpdateNeeded) {
                currentTrack = trackState;
                updateTrack(trackState.getId(), null);
            }
            // Cleared before the download so that recreateWithoutCurrentItem returns null until
            // the first chunk names a track.
            currentTrack = null;
            if (!downloadNeeded.isEmpty()) {
                LOGGER.debug("Track Flow: {} track(s) downloading...", downloadNeeded.size());
                ListenableFuture<?> downloadFuture = session.getAllPointsForTracks(downloadNeeded, new AuthenticatedSession.TrackPointsChunkListener() {
                    @Override
                    public void onNewChunk(UUID trackId, PointsChunk chunk) {
                        // Set first, so a failure while handling this chunk blames the track the
                        // chunk belongs to.
                        currentTrack = idToTrack.get(trackId);
                        if (isCancelled()) {
                            throw new CancellationException("Downloading cancelled!");
                        }

                        // track id or chunk are assumed to be valid
                        updateTrack(trackId, chunk);

                        LOGGER.debug("Track Flow: Chunk of points with hash {} and size {} has been pushed to NavKit.", chunk.getHash(), chunk.getPoints().size());
                    }

                    @Override
                    public void onFeedCancelled(AuthenticatedSession session) {
                        LOGGER.debug("Track Flow: Downloading of points have been cancelled!");
                    }

                    @Override
                    public void onFinished(AuthenticatedSession session) {
                        LOGGER.debug("Track Flow: Downloading of points have been finished!");
                    }
                });

                try {
                    // propagating cancellation to callback
                    downloadFuture.get();
                } catch (Exception ex) {
                    LOGGER.debug("Track Flow: waiting on downloadFinished future failed due to: ", ex);
                    // Any failure while waiting, whether an interrupt or a failed download,
                    // cancels the request with interruption before the exception propagates.
                    downloadFuture.cancel(true);
                    throw ex;
                }
            }

            // This catches a cancellation signalled only through shouldFail, such as an
            // interrupted push on the last chunk, which threw nothing.
            if (isCancelled()) {
                throw new InterruptedException("The download should not proceed because of cancellation");
            }
        } catch (Exception exception) {
            LOGGER.debug("Track Flow: Download of track points failed; caused by exception: {}", exception);
            // The innermost cause is checked because a handler exception can arrive wrapped twice.
            // For example, pushTracks throws a non-recoverable exception, updateTrack wraps it in
            // a RuntimeException, and the future wraps that in an ExecutionException; the root is
            // still the handler exception, so the task becomes unrecoverable.
            Throwable cause = Throwables.getRootCause(exception);
            if (cause instanceof TrackSynchronizationHandler.TrackSynchronizationHandlerException &&
                    !((TrackSynchronizationHandler.TrackSynchronizationHandlerException) cause).isRecoverable()) {
                throw new UnrecoverableTaskException(exception);
            }

            cleanUp();

            // A cancelled task reports an InterruptedException that carries the original failure
            // as its cause, rather than the failure itself.
            if (isCancelled()) {
                InterruptedException ie = new InterruptedException();
                ie.initCause(exception);
                throw ie;
            }
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new RuntimeException(exception);
        }
    }

    private void cleanUp() {
    }

    /**
     * Pushes one track with zero or one chunk; an empty list is the metadata-only update. An
     * interrupted push is not rethrown, because the chunk callback cannot throw checked
     * exceptions. Instead it sets shouldFail, and the next isCancelled check stops the task.
     */
    private void updateTrack(UUID trackId, @Nullable PointsChunk chunk) {
        Map<TrackState, List<PointsChunk>> updatedData = new HashMap<>();

        List<PointsChunk> chunks;
        if (chunk == null) {
            chunks = new ArrayList<>();
        } else {
            chunks = Lists.newArrayList(chunk);
        }

        if (idToTrack.containsKey(trackId)) {
            TrackState trackState = idToTrack.get(trackId);

            updatedData.put(trackState, chunks);
            try {
                trackSynchronizationHandler.pushTracks(updatedData);
            } catch (TrackSynchronizationHandler.TrackSynchronizationHandlerException tshe) {
                LOGGER.debug("Unable to push tracks due to: ", tshe);
                // Wrapped unchecked; run later finds the handler exception again through the root
                // cause to judge whether it is recoverable.
                throw new RuntimeException(tshe);
            } catch (InterruptedException ie) {
                LOGGER.warn("Storing track has been interrupted: ", ie);

                shouldFail = true;
            }
        } else {
            // A chunk for an id outside this batch is skipped without pushing anything.
            LOGGER.debug("Track Flow: track id {} does not exists in TrackDownloader track states. This should never happen!", trackId);
        }

    }

    @Override
    public void cancel() {
        LOGGER.debug("Cancelling Track Download");
        // Cancellation only raises the flag; run and the chunk callback notice it at their next
        // isCancelled check.
        shouldFail = true;
        cleanUp();
    }

    @Override
    public TrackDownloader reset() {
        return new TrackDownloader(trackSynchronizationHandler, session, trackStates);
    }

    @Override
    @Nullable
    public TrackDownloader recreateWithoutCurrentItem() {
        TrackDownloader downloader;

        // A smaller task needs at least two tracks and a known current one. For example, tracks A,
        // B and C with currentTrack B give a downloader over A and C. The filter uses equals, so
        // every entry equal to B is dropped.
        if (trackStates.size() > 1 && currentTrack != null) {
            List<TrackState> tracks = new ArrayList<>(Collections2.filter(
                    trackStates,
                    Predicates.not(Predicates.equalTo(currentTrack))
            ));
            downloader = new TrackDownloader(trackSynchronizationHandler, session, tracks);
        } else {
            downloader = null;
        }

        return downloader;
    }

    @Override
    @Nullable
    public TrackDownloader recreateForCurrentItem() {
        // The new downloader covers a copy of the full track list, and it is only built when a
        // current track is known.
        return currentTrack == null ? null :
                new TrackDownloader(trackSynchronizationHandler, session, Lists.newArrayList(trackStates));
    }

    @VisibleForTesting
    List<TrackState> getTrackStates() {
        return trackStates;
    }

    private boolean isCancelled() {
        // Interruption of the running thread counts as cancellation as well as the flag.
        return shouldFail || Thread.currentThread().isInterrupted();
    }

}
