package com.obsatro.navcloud.client.android.pois;

import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.android.TaskDeque;
import com.obsatro.navcloud.client.android.TaskLooper;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * {@link POILooper} handles common functionality for the three types of operations: (1) full synchronization; (2)
 * delete-only synchronization; and (3) no synchronization, which is reflected by delivery of different types of
 * {@link TaskDeque} to be emptied; those can be empty in each of these states, but in case of FULL_SYNC we have to wait
 * for a new task, for the DELETE_ONLY state we should wait till the next deletion task comes, and the same for NO_SYNC
 * we should not do anything.
 */
@ParametersAreNonnullByDefault
class POILooper extends TaskLooper<POIRunnable, POISyncState> {

    /**
     * pendingPOIs is the manager's deque, which receives the tasks from feed changes.
     */
    POILooper(final POISyncState state, final TaskDeque<POIRunnable> pendingPOIs,
            final TaskDeque<POIRunnable> retryPOIs) {
        super(state, pendingPOIs, retryPOIs);
    }

    @Override
    protected NextIteration<POIRunnable> nextIteration(final TaskDeque<POIRunnable> tasks)
            throws InterruptedException {
        switch (state) {
            case FULL_SYNC:
                // Blocks until a task of any type arrives.
                return new NextIteration<>(tasks.take(), false);
            case DELETE_ONLY:
                // Blocks until a delete task arrives. Downloads stay queued.
                return new NextIteration<>(tasks.takeDelete(), false);
            case NO_SYNC:
            default:
                // NO_SYNC takes no task and passes true, unlike the two waiting states.
                return new NextIteration<>(null, true);
        }
    }

    @Override
    protected boolean nextIterationExists(final TaskDeque<POIRunnable> tasks) {
        switch (state) {
            case FULL_SYNC:
                // Every action type counts as pending work.
                return tasks.exists(RunnableTask.ActionType.values());
            case DELETE_ONLY:
                // Only delete tasks count, matching takeDelete() above.
                return tasks.exists(new RunnableTask.ActionType[]{RunnableTask.ActionType.DELETE});
            case NO_SYNC:
            default:
                return false;
        }
    }
}
