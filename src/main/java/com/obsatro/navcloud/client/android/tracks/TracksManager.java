/*
 * Keeps local tracks in step with track state that the server posts on an EventBus. A sticky
 * listener diffs each incoming Tracks snapshot against the last one it handled, fetches local
 * track ids with retries, and queues one delete batch and one download batch on the inherited
 * pending task deque. Loopers built by createLooper read from that same deque, which is how queued
 * batches get run. The last seen state has its own lock, and close resets it and unregisters both
 * listeners.
 */
package com.obsatro.navcloud.client.android.tracks;

import android.util.Pair;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.Tracks;
import com.obsatro.navcloud.client.android.AbstractSyncManager;
import com.obsatro.navcloud.client.android.TaskDeque;
import com.obsatro.navcloud.client.domain.TrackState;
import com.obsatro.navcloud.common.RetryableOperation;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

@ParametersAreNonnullByDefault
public class TracksManager extends AbstractSyncManager<TrackRunnable, TrackSyncState, TrackLooper> {

    /**
     * Guards lastSeenServerState; the first event is diffed against ROOT, so its whole content
     * counts as new.
     */
    private final Object lastSeenServerStateLock = new Object();
    @GuardedBy("lastSeenServerStateLock")
    private Tracks lastSeenServerState = Tracks.ROOT;

    private final Object eventBusTracksListener = new Object() {

        // EventBus calls this method by its onEvent name for every Tracks event, including the
        // sticky one delivered at registration.
        public void onEvent(Tracks tracks) {
            try {
                synchronized (lastSeenServerStateLock) {
                    Tracks diff = tracks.diff(lastSeenServerState);
                    // An empty diff means this snapshot adds nothing to what was already queued,
                    // so nothing is fetched or queued.
                    if (!diff.isEmpty()) {
                        RetryableOperation<TrackSynchronizationHandler.TrackIds> getTrackIdsOperation = RetryableOperation.create(new Callable<TrackSynchronizationHandler.TrackIds>() {
                            @Override
                            public TrackSynchronizationHandler.TrackIds call() throws Exception {
                                return trackSynchronizationHandler.getAllTrackIds();
                            }
                        });
                        TrackSynchronizationHandler.TrackIds localTrackIds =
                                getTrackIdsOperation.retry(3, TrackSynchronizationHandler.TrackSynchronizationHandlerException.class);

                        Pair<Set<TrackState>, Set<TrackState>> missingAndExisting =
                                partitionTracks(diff.getElements(), localTrackIds.getNonDeletedIds(), localTrackIds.getDeletedIds());

                        ImmutableList.Builder<TrackState> downloadBuilder = new ImmutableList.Builder<>();
                        ImmutableList.Builder<TrackState> deleteBuilder = new ImmutableList.Builder<>();

                        // Both sets are split by the same rule: removed states go to the delete
                        // batch and all others to the download batch, whether or not the track
                        // exists locally.
                        addToBuilder(deleteBuilder, downloadBuilder, missingAndExisting.second);
                        addToBuilder(deleteBuilder, downloadBuilder, missingAndExisting.first);

                        List<TrackState> deleteTasks = deleteBuilder.build();
                        if (!deleteTasks.isEmpty()) {
                            // The delete batch is queued before the download batch, so it sits
                            // nearer the front of the deque.
                            pendingTasksDeque.addToEnd(new TrackDeleter(trackSynchronizationHandler, deleteTasks));
                        }

                        List<TrackState> downloadTasks = downloadBuilder.build();

                        if (!downloadTasks.isEmpty()) {
                            pendingTasksDeque.addToEnd(new TrackDownloader(trackSynchronizationHandler, session, downloadTasks));
                        }
                        // The merge happens only after both batches are queued, so a failure above
                        // leaves this diff to be processed again.
                        lastSeenServerState = lastSeenServerState.merge(diff);
                    } else {
                        LOGGER.debug("Track Flow: tracks have been already processed by TracksManager.");
                    }
                }
            } catch (TrackSynchronizationHandler.TrackSynchronizationHandlerException tshe) {
                LOGGER.warn("Retrieving local track ids failed due to: ", tshe);
            } catch (Exception e) {
                LOGGER.warn("Unexpected exception while retrieving local track ids: ", e);
            }
        }
    };

    private void addToBuilder(
            ImmutableList.Builder<TrackState> deleteBuilder,
            ImmutableList.Builder<TrackState> downloadBuilder,
            Set<TrackState> states
    ) {
        for (TrackState trackState : states) {
            if (trackState.isRemoved()) {
                deleteBuilder.add(trackState);
            } else {
                downloadBuilder.add(trackState);
            }
        }
    }

    @VisibleForTesting
    Pair<Set<TrackState>, Set<TrackState>> partitionTracks(Iterable<TrackState> tracks, Set<UUID> existingIds, Set<UUID> deletedIds) {
        Set<TrackState> missing = Sets.newHashSet();
        Set<TrackState> existing = Sets.newHashSet();
        for (TrackState trackState : tracks) {
            if (!deletedIds.contains(trackState.getId())) {
                if (existingIds.contains(trackState.getId())) {
                    existing.add(trackState);
                } else {
                    missing.add(trackState);
                }
            }
        }
        return new Pair<>(missing, existing);
    }

    private final AuthenticatedSession session;
    private final TrackSynchronizationHandler trackSynchronizationHandler;

    public TracksManager(AuthenticatedSession session, TrackSynchronizationHandler handler, EventBus eventBus, TrackSyncState initialState) {
        super(eventBus);
        this.session = session;
        this.trackSynchronizationHandler = handler;

        // The state is set before registering because registerSticky can deliver the latest sticky
        // event immediately.
        setSynchronizationState(initialState);

        synchronized (this.eventBus) {
            this.eventBus.registerSticky(eventBusTracksListener);
            this.eventBus.registerSticky(eventBusConnectionStatusListener);
        }
    }

    @Override
    public void close() {
        setSynchronizationState(TrackSyncState.NO_SYNC);
        lastSeenServerState = Tracks.ROOT;
        eventBus.unregister(eventBusTracksListener);
        eventBus.unregister(eventBusConnectionStatusListener);

        // shutdownNow also interrupts a running task instead of waiting for it to finish.
        singleThreadedExecutor.shutdownNow();
    }

    @Override
    protected TrackLooper createLooper(TrackSyncState state, TaskDeque<TrackRunnable> retryTracks) {
        // The looper gets the same pendingTasksDeque that the listener fills, along with the retry
        // deque from the base class.
        return new TrackLooper(state, pendingTasksDeque, retryTracks);
    }

}
