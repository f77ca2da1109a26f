/*
 * Runs one looper at a time on a single-thread executor to work through tasks for a given sync
 * state, restarting it when the state changes or the connection returns. setSynchronizationState
 * cancels the running looper and records the new state. Only when the sticky ConnectionState on
 * the event bus is CONNECTED does it build a new looper through the subclass's createLooper and
 * submit it, carrying over the previous looper's to-be-retried tasks. The connection listener
 * object, when registered on the bus, cancels work on DISCONNECTED and re-applies the current
 * state on CONNECTED. Interrupting the worker thread also cancels the current looper's pending
 * download tasks.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;

import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public abstract class AbstractSyncManager<Task extends RunnableTask<Task>, State extends SyncState, Looper extends TaskLooper<Task, State>>
    implements Closeable {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractSyncManager.class);

    protected final TaskDeque<Task> pendingTasksDeque = new TaskDeque<Task>();

    /**
     * Guards synchronizationState and looperExecutionHandle; the setter, cancelCurrentTask and
     * both getters take it.
     */
    private final Object synchronizationStateLock = new Object();

    /**
     * One core and one maximum thread with an unbounded queue, so submitted loopers run strictly
     * one after another.
     */
    @SuppressWarnings("rawtypes")
    protected final ThreadPoolExecutor singleThreadedExecutor = createExecutorService();

    @GuardedBy("synchronizationStateLock")
    private State synchronizationState;

    /**
     * Volatile because the worker thread's interrupt override reads it without taking the lock.
     */
    @Nullable
    private volatile Looper currentLooper;

    @Nullable
    @SuppressWarnings("rawtypes")
    private Future looperExecutionHandle;

    protected final Object eventBusConnectionStatusListener = new Object(){
        public void onEvent(final ConnectionState connectionState) {
            // The default branch rejects any constant other than the two handled ones.
            switch (connectionState) {
                case DISCONNECTED:
                    LOGGER.debug("Disconnected event received; stop downloading POI's and Tracks");
                    cancelCurrentTask();
                    break;
                case CONNECTED:
                    // Re-applying the same state still restarts the looper here, because a prior
                    // DISCONNECTED cancelled it and cleared looperExecutionHandle; if a looper is
                    // still running, the call does nothing.
                    setSynchronizationState(currentSyncState());
                    break;
                default:
                    throw new IllegalStateException("Unrecognized connectionState: " + connectionState);
            }
        }
    };

    protected final EventBus eventBus;

    public AbstractSyncManager(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void cleanupTemporaryData() {
        pendingTasksDeque.clear();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void setSynchronizationState(State synchronizationState) {
        synchronized (synchronizationStateLock) {
            // Proceeds when the state differs or no handle exists, so the same state starts a
            // looper only after a cancel or before the first start.
            if ((this.synchronizationState != synchronizationState) || (looperExecutionHandle == null)) {
                LOGGER.debug("Updating {} synchronizationState to: {}", this.getClass().getSimpleName(), synchronizationState);
                cancelCurrentTask();
                this.synchronizationState = synchronizationState;
                // While not connected, the state is still recorded but no looper is built; a later
                // CONNECTED event starts one.
                final ConnectionState connectionState = eventBus.getStickyEvent(ConnectionState.class);
                if (ConnectionState.CONNECTED.equals(connectionState)) {
                    currentLooper = createLooper(synchronizationState,
                            currentLooper == null ? new TaskDeque<Task>() : currentLooper.getToBeRetriedTasks());
                    // A shut-down ThreadPoolExecutor rejects submissions, so the check avoids
                    // that, leaving the handle null.
                    if (!singleThreadedExecutor.isShutdown()) {
                        looperExecutionHandle = singleThreadedExecutor.submit(currentLooper);
                    }
                }
            }
        }
    }

    protected abstract Looper createLooper(State synchronizationState, TaskDeque<Task> consumedTasksBuffer);

    protected State currentSyncState() {
        synchronized (synchronizationStateLock) {
            return synchronizationState;
        }
    }
    protected void cancelCurrentTask() {
        synchronized (synchronizationStateLock) {
            if (looperExecutionHandle != null) {
                // cancel(true) interrupts the worker if it is running, which triggers the thread's
                // interrupt override below.
                looperExecutionHandle.cancel(true);
            }
            looperExecutionHandle = null;
        }
    }

    private ThreadPoolExecutor createExecutorService() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r) {
                    @Override
                    public void interrupt() {
                        super.interrupt();
                        LOGGER.debug("Thread interrupted in looper");
                        if (currentLooper != null) {
                            // cancel pending download tasks of the interrupted looper
                            currentLooper.cancelIf(new Predicate<Task>() {
                                @Override
                                public boolean apply(final @Nullable Task task) {
                                    return task != null && RunnableTask.ActionType.DOWNLOAD == task.getActionType();
                                }
                            });
                        }
                    }
                };
            }
        });
    }


    @VisibleForTesting
    public TaskDeque<Task> getPendingTasksDeque() {
        return pendingTasksDeque;
    }

    @VisibleForTesting
    public State getSynchronizationState() {
        synchronized (synchronizationStateLock) {
            return synchronizationState;
        }
    }

    @VisibleForTesting
    @SuppressWarnings("rawtypes")
    public ThreadPoolExecutor getExecutor() {
        return this.singleThreadedExecutor;
    }
}
