/*
 * Chooses the next track task for TaskLooper according to the sync state. Work happens only in
 * FULL_SYNC: there the next task is taken from the deque, and any queued task of any action type
 * counts as pending. In every other state it yields an iteration with no task and the flag true,
 * and it reports nothing to run.
 */
package com.obsatro.navcloud.client.android.tracks;

import com.google.common.annotations.VisibleForTesting;
import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.android.TaskDeque;
import com.obsatro.navcloud.client.android.TaskLooper;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TrackLooper extends TaskLooper<TrackRunnable, TrackSyncState> {

    public TrackLooper(TrackSyncState state, TaskDeque<TrackRunnable> pendingTracks, TaskDeque<TrackRunnable> retryTracks) {
        super(state, pendingTracks, retryTracks);
    }

    @VisibleForTesting
    @Override
    public NextIteration<TrackRunnable> nextIteration(TaskDeque<TrackRunnable> tasks) throws InterruptedException {
        NextIteration iteration;
        switch (state) {
            case FULL_SYNC:
                // The task comes from TaskDeque.take and is paired with the flag false.
                iteration = new NextIteration<>(tasks.take(), false);
                break;
            default:
                iteration = new NextIteration<>(null, true);
                break;
        }

        return iteration;
    }

    @Override
    protected boolean nextIterationExists(TaskDeque<TrackRunnable> tasks) {
        boolean exists;


        switch (state) {
            case FULL_SYNC:
                // Passing every action type means a queued task of any kind counts.
                exists = tasks.exists(RunnableTask.ActionType.values());
                break;
            default:
                exists = false;
                break;
        }

        return exists;
    }
}
