/*
 * Contract for a runnable, cancellable task with an action type, a merge check against queued
 * tasks, and ways to rebuild or reset it.
 */
package com.obsatro.navcloud.client.android;

import javax.annotation.Nullable;

public interface RunnableTask<Task extends RunnableTask> {

    enum ActionType {
        DOWNLOAD,
        DELETE,
        OTHER
    }

    ActionType getActionType();

    void run() throws InterruptedException, UnrecoverableTaskException;

    void cancel();

    boolean canBeMerged(RunnableTask queuedEntity);

    @Nullable
    Task recreateForCurrentItem();

    @Nullable Task recreateWithoutCurrentItem();

    Task reset();
}
