package nl.sylevia.commons.threading;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * A abstraction layer to provide named queues to the internally used system components.
 * Those components are allowed to enqueue runnables into this instance.
 * Commands posted after the queue has been shut down are not executed; we only log them.
 */
@Log(tag = "NamedQueue")
public class NamedQueue {
    /**
     * Upper bound on how long shutdown() blocks before it forces the executor down.
     */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;

    /**
     * Off by default, so execute(command, true) only returns early until
     * setWaitForCompletion(true) is called.
     */
    private boolean mWaitForCompletion = false;
    private final ExecutorService mExecutor;
    private final String mName;

    /**
     * Constructor for a {@link NamedQueue}.
     * @param executor The {@link ExecutorService} to initialize with.
     * @param name The name of the thread that is later allocated via the
     *             call to {@link NamedQueue#NamedQueue(String)} or to the one
     *             provided via this constructor.
     */
    public NamedQueue(ExecutorService executor, String name,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        Logger.v("Starting new Named Queue: %s", name);

        mExecutor = executor;
        mName = name;
        // Every execute call dereferences the executor, so it must be non-null before any command
        // is posted.
        if (mExecutor != null) {
            setThreadName();
        }

        // Install uncaught exception handler if necessary.
        setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * Constructor for a {@link NamedQueue}.
     * @param name The name of the thread that is later allocated via the
     *             call to {@link NamedQueue#NamedQueue(String)}.
     *             Please note that this will create a new SingleThreadExecutor
     *             and use it as an execution service.
     */
    public NamedQueue(String name) {
        this(name, null);
    }

    /**
     * Constructor for a {@link NamedQueue}.
     * Please note that the {@link NamedQueue} will allocate a {@link ExecutorService} and
     * persist it.
     * @param name The name of the thread that is later allocated via the
     *             call to {@link NamedQueue#NamedQueue(String)}.
     */
    public NamedQueue(String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this(Executors.newSingleThreadExecutor(), name);

        setThreadName();
        // Install uncaught exception handler if necessary.
        if (uncaughtExceptionHandler != null) {
            setUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
    }

    /**
     * Constructor for a {@link NamedQueue}.
     * @param executor The {@link ExecutorService} to initialize with.
     * @param name The name of the thread that is later allocated via the
     *             call to {@link NamedQueue#NamedQueue(String)}.
     */
    public NamedQueue(ExecutorService executor, String name) {
        this(executor, name, null);
    }

    /**
     * Renames whichever worker thread runs this task. With a single-thread executor that is the
     * only worker, so all later commands run under this name. In a pool only one thread is
     * renamed.
     */
    private void setThreadName() {
        execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("NamedQueue[" + mName + "]");
            }
        });
    }

    /**
     * Like the thread name, the handler is set only on the thread that runs this task.
     */
    private void setUncaughtExceptionHandler(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        if (uncaughtExceptionHandler != null) {
            execute(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandler);
                }
            });
        }
    }

    /**
     * Adds a {@link Runnable} to the internal execution queue and hands
     * back immediately to the calling thread.
     * @param command The {@link Runnable} to enqueue.
     */
    public void execute(Runnable command) {
        execute(command, false);
    }

    /**
     * Enqueues the given {@code runnable} in the internal executor.
     * The call waits for completion of this execution if both the caller and
     * {@link #setWaitForCompletion(boolean)} request it; otherwise it returns
     * immediately.
     * @param command The command our thread is supposed to execute.
     * @param waitForCompletion If the caller should block until the {@code runnable}
     *                          is executed or if it can continue execution asynchronously.
     */
    public void execute(Runnable command, boolean waitForCompletion) {
        // Commands posted after shutdown() are dropped with a warning instead of raising
        // RejectedExecutionException.
        if (!mExecutor.isShutdown()) {
            // Blocking needs both flags. If this is called with waiting from the queue's own
            // thread on a single-thread executor, it never returns, because the submitted task
            // sits behind the caller.
            if (mWaitForCompletion && waitForCompletion) {
                // request from the convenience layer that we wait here until we
                // actually process the data.
                // We have to check for the executor shutdown here as well
                // since otherwise we can end up in a deadlock here. Even though
                // there might be still runnables in the queue when the executor
                // service was shutdown, those runnables will not execute further
                // up the line.
                Future<?> future = mExecutor.submit(command);
                // An interrupt is logged and the wait is retried while the task is pending and the
                // executor still runs. A failed task is logged and ends the loop because its
                // future is done.
                while (!future.isDone() && !mExecutor.isShutdown()) {
                    // wait for completion
                    try {
                        future.get();
                    } catch (InterruptedException interrupted) {
                        Logger.e(interrupted, interrupted.getMessage());
                    } catch (ExecutionException execution) {
                        Logger.e(execution, execution.getMessage());
                    }
                }
            } else {
                mExecutor.execute(command);
            }
        } else {
            Logger.w("Executing commands on a shutdown NamedQueue is not allowed.");
        }
    }

    /**
     * Shuts the named queue down, waiting up to {@link #SHUTDOWN_TIMEOUT_SECONDS} seconds
     * for pending commands before forcing the shutdown.
     */
    public void shutdown() {
        Logger.v("Shutting down named queue %s with timeout of %d seconds",
                    mName, SHUTDOWN_TIMEOUT_SECONDS);
        // Stop accepting new commands
        mExecutor.shutdown();
        // Give the pending commands the chance to finish in the given time frame.
        boolean isShutdown = false;
        try {
            // This returns false when the timeout expires. An interrupt also leaves isShutdown
            // false, so both paths lead to shutdownNow().
            isShutdown = mExecutor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS,
                                                    TimeUnit.SECONDS);
        } catch(InterruptedException interrupted) {
            Logger.w("Waiting %d seconds for shutdown was unexpectedly interrupted. Will force shutdown now.",
                    SHUTDOWN_TIMEOUT_SECONDS);
        }

        // The threads may still not have terminated; force them down.
        if (!isShutdown) {
            // Interrupts running commands and discards queued ones without running them.
            mExecutor.shutdownNow();
        }

        Logger.v("Named Queue %s has been shut down", mName);
    }

    /**
     * Only affects execute(command, true); the single-argument execute never blocks.
     */
    public void setWaitForCompletion(boolean waitForCompletion) {
        this.mWaitForCompletion = waitForCompletion;
    }
}
