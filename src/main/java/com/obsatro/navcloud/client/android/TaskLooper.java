/*
 * Runs sync tasks on the calling thread from two deques: the retry deque is drained first, then
 * the pending deque is worked until the thread is interrupted or the subclass's nextIteration asks
 * to stop. Subclasses decide how the next task is taken and whether a retry task is available. The
 * running task is published under a lock so other threads can cancel it through cancelIf. Failed
 * tasks are reset and requeued: retries go to the front of the pending deque, and a task that
 * keeps failing, or throws UnrecoverableTaskException, is split so its failing item moves to the
 * retry deque.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for {@link Runnable}s controlling the
 * execution of sync tasks. Such 'loopers' are responsible
 * for actually executing all the tasks.
 *
 * When running, each looper first retries the tasks from the
 * retry queue and then iterates over the pending tasks until
 * interrupted or told to stop. Failed pending tasks are
 * re-added to the front of the same queue; after too many
 * attempts they are moved to the retry queue.
 */
@ParametersAreNonnullByDefault
public abstract class TaskLooper<Task extends RunnableTask<Task>, State extends SyncState> implements Runnable {
    protected static final int MAX_RETRIES = 3;
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskLooper.class);

    @Nullable
	private Task ongoingTask;
    /**
     * Guards ongoingTask for cancelIf callers on other threads; the looper thread writes through
     * setOngoingTask but reads the field directly.
     */
    private final Object ongoingTaskLock = new Object();
    protected final State state;
    private final TaskDeque<Task> pendingTasks;
    private final TaskDeque<Task> pendingRetryTasks;

    public TaskLooper(State state,
                      TaskDeque<Task> taskDeque,
                      TaskDeque<Task> retryTaskDeque) {
        this.state = state;
        this.pendingTasks = taskDeque;
        this.pendingRetryTasks = retryTaskDeque;
    }

    public void cancelIf(Predicate<Task> predicateForOngoingTask) {
        synchronized (ongoingTaskLock) {
            if (ongoingTask != null && predicateForOngoingTask.apply(ongoingTask)) {
                ongoingTask.cancel();
            }
        }
    }

    public TaskDeque<Task> getToBeRetriedTasks() {
        // Returns a new deque built under the retry deque's lock, so the caller cannot change the
        // live retry deque.
        return pendingRetryTasks.copy();
    }

    /**
     * Continuously runs, until interrupted or told to stop
     */
    public void run() {
        try {
            boolean canContinue = retryFailedTasks();
            if (canContinue) {
                executeTasks();
            }
        } catch (InterruptedException ie) {
            LOGGER.debug("looper {} has been interrupted ...", this.getClass().getSimpleName(), ie);
        }
    }

    /**
     * Tries to execute tasks from retry queue
     *
     * @return true if it is still possible to continue with pending tasks
     * @throws InterruptedException
     */
    private boolean retryFailedTasks() throws InterruptedException {
        // Failed retries are collected here and appended to the retry deque only when the round
        // ends, stops or is interrupted, so they are not picked up again during this loop.
        List<Task> constantlyFailedTasks = new ArrayList<>();
        while (!Thread.currentThread().isInterrupted()
                && nextIterationExists(pendingRetryTasks)) {

            // Cleared before nextIteration so cancelIf cannot target a task that already finished
            // while the next one is being fetched.
            setOngoingTask(null);
            try {
                NextIteration<Task> iter = nextIteration(pendingRetryTasks);
                if (iter.shouldStopProcessing()) {
                    for (Task faileTask : constantlyFailedTasks) {
                        pendingRetryTasks.addToEnd(faileTask);
                    }
                    return false;
                }
                setOngoingTask(iter.getTask());
                if (ongoingTask != null)
                    ongoingTask.run();
            } catch (InterruptedException ie) {
                if (ongoingTask != null)
                    pendingRetryTasks.addToEnd(ongoingTask.reset());
                for (Task faileTask : constantlyFailedTasks) {
                    pendingRetryTasks.addToEnd(faileTask);
                }
                // By this point the interrupted task and all collected failures are back in the
                // retry deque.
                throw ie;
            } catch (Throwable e) {
                if (ongoingTask != null)
                    constantlyFailedTasks.add(ongoingTask.reset());
                LOGGER.warn("Task '{}' execution failed in retrial round",
                        getTaskName(ongoingTask));
            }
        }
        for (Task faileTask : constantlyFailedTasks) {
            pendingRetryTasks.addToEnd(faileTask);
        }
        return true;
    }

    /**
     * Try to execute pending tasks
     *
     * @return false if processing was told to stop, true if interrupted
     * @throws InterruptedException
     */
    private boolean executeTasks() throws InterruptedException {
        // Counts failures since the last success, not per task: with MAX_RETRIES = 3, failures
        // while the count is 1, 2 and 3 requeue the task at the front, and the fourth consecutive
        // failure hands it to handleRetryReset(true).
        int attemptNo = 1;
        while (!Thread.currentThread().isInterrupted()) {
            setOngoingTask(null);
            try {
                NextIteration<Task> iter = nextIteration(pendingTasks);
                if (iter.shouldStopProcessing()) {
                    return false;
                }
                setOngoingTask(iter.getTask());
                if (ongoingTask != null)
                    ongoingTask.run();
                attemptNo = 1;
            } catch (UnrecoverableTaskException e) {
                LOGGER.warn("Task '{}' execution failed in an unrecoverable manner " +
                                "so it will be retried next time when connection re-established",
                        getTaskName(ongoingTask));
                // An unrecoverable failure skips the front-of-queue retries and goes straight to
                // handleRetryReset; attemptNo is left unchanged.
                handleRetryReset(false);
            } catch (InterruptedException ie) {
                // The reset task goes back to the front so it runs first when the looper restarts;
                // if a mergeable task is already queued, addToFront keeps that one instead.
                if (ongoingTask != null)
                    pendingTasks.addToFront(ongoingTask.reset());
                throw ie;
            } catch (Throwable e) {
                if (attemptNo <= MAX_RETRIES) {
                    LOGGER.warn("Exception happened during task '{}' execution: retry ...",
                            getTaskName(ongoingTask));
                    attemptNo++;
                    if (ongoingTask != null)
                        pendingTasks.addToFront(ongoingTask.reset());
                } else {
                    LOGGER.warn("Task '{}' execution failed after {} attempts so it will be retried " +
                                    "next time when connection re-established",
                            getTaskName(ongoingTask), MAX_RETRIES);
                    attemptNo = 1;
                    handleRetryReset(true);
                }
            }
        }
        return true;
    }

    /**
     * Move the unrecoverable tasks into the retry
     * queue and remove the failing element if
     * necessary
     */
    private void handleRetryReset(boolean singleFailureTaskAllowed) {
        // Splits the ongoing task: the part without the current item returns to the front of the
        // pending deque, and the current item alone goes to the end of the retry deque; when no
        // current-item task can be recreated, the whole reset task is moved there instead.
        if (ongoingTask != null) {
            Task excludingFailingTask = ongoingTask.recreateWithoutCurrentItem();
            if (excludingFailingTask != null)
                pendingTasks.addToFront(excludingFailingTask);
            Task failingTask = ongoingTask.recreateForCurrentItem();
            if (failingTask == null) {
                // Only an unrecoverable failure expects a current item, so its absence is logged
                // just in that case.
                if (!singleFailureTaskAllowed) {
                    LOGGER.warn("Something unexpected happened, we don't expect an unrecoverable exception " +
                            "while no object is marked as current");
                }
                pendingRetryTasks.addToEnd(ongoingTask.reset());
            } else {
                pendingRetryTasks.addToEnd(failingTask);
            }
        }
    }

    private void setOngoingTask(@Nullable Task task) {
        synchronized (ongoingTaskLock) {
            this.ongoingTask = task;
        }
    }

    /**
     * Returns the next task from the given deque, or a NextIteration whose stop flag ends the
     * loop; an InterruptedException thrown here ends run.
     */
    @VisibleForTesting
    protected abstract NextIteration<Task> nextIteration(TaskDeque<Task> taskDeque) throws InterruptedException;

    /**
     * Provides looper-specific check for existence
     * of the next task.
     */
    protected abstract boolean nextIterationExists(TaskDeque<Task> taskDeque);

    protected String getTaskName(@Nullable Task task) {
        // Null for a null task, which the log messages then print as is.
        return task == null ? null : task.getClass().getSimpleName();
    }


    /**
     * Pairs the next task with a stop flag; the constructor rejects a null task unless processing
     * should stop, so getTask is non-null whenever shouldStopProcessing is false.
     */
    public static class NextIteration<Task extends RunnableTask> {
        private Task task;
        private boolean mShouldStopProcessing;

        public NextIteration(@Nullable Task task, boolean shouldStopProcessing) {
            Preconditions.checkArgument(
                    task != null || shouldStopProcessing,
                    "Task cannot be null if processing should be carried on");
            this.task = task;
            mShouldStopProcessing = shouldStopProcessing;
        }

        public Task getTask() {
            return task;
        }

        public boolean shouldStopProcessing() {
            return mShouldStopProcessing;
        }
    }

}
