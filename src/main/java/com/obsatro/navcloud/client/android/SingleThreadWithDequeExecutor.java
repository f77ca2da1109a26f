package com.obsatro.navcloud.client.android;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs NavCloud tasks one at a time on a single thread, in order. Urgent tasks (session creation and renewal,
 * retries) can be put in front of the waiting ones.
 */
@ParametersAreNonnullByDefault
public class SingleThreadWithDequeExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SingleThreadWithDequeExecutor.class);

    private final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, tasks);

    public SingleThreadWithDequeExecutor() {
        executor.prestartAllCoreThreads();
    }

    /**
     * Queues a task behind the waiting ones.
     */
    public void submit(Runnable task) {
        tasks.offerLast(guard(task));
    }

    /**
     * Queues a task in front of the waiting ones.
     */
    public void submitInFront(Runnable task) {
        tasks.offerFirst(guard(task));
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }

    /**
     * Drops the tasks that have not started yet.
     */
    public void resetExecutor() {
        tasks.clear();
    }

    /**
     * Drops the waiting tasks, interrupts the running one and stops the thread.
     */
    public void shutdownNow() {
        executor.shutdownNow();
    }

    // A failing task must not end the worker thread, which would leave the queue unserved.
    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.warn("NavCloud task failed", e);
                }
            }
        };
    }
}
