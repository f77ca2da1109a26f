/*
 * Keeps a lock-guarded queue of sync tasks that producers fill and consumer threads drain,
 * applying merge and ordering rules on every add. Each add first looks for a queued task that can
 * merge with the new one: adding to the front then drops the new task, while adding to the end
 * replaces the old one. DELETE tasks added at the end and DOWNLOAD tasks added at the front are
 * placed just before the first queued DOWNLOAD, or at the tail if none is queued. take blocks on a
 * condition until the head task passes a predicate, and each add that inserts a task signals that
 * condition.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Provides access to a LinkedList of synchronization tasks.
 * Synchronized to be compatible with multithreaded access
 */
@ParametersAreNonnullByDefault
public class TaskDeque<Task extends RunnableTask> {
    private final Lock lock = new ReentrantLock();
    /**
     * Signalled once per inserted task; take re-checks the head after each wake-up, so a waiter
     * whose predicate still fails goes back to waiting.
     */
    private final Condition nonEmpty = lock.newCondition();

    /**
     * guarded by {@link #lock}
     */
    private final LinkedList<Task> underlying = new LinkedList<>();

    public final void addToFront(Task task) {
        lock.lock();
        try {
            // If a mergeable task is already queued, the new task is dropped, the existing one
            // keeps its place and no signal is sent.
            if (findEqual(task) == null) {
                optimizedAddToFront(task);
                nonEmpty.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public final void addToEnd(Task task) {
        lock.lock();
        try {
            Task exitingTask = findEqual(task);
            if (exitingTask != null) {
                // Removing the mergeable match before inserting keeps only the newer task, which
                // then takes the back position.
                underlying.remove(exitingTask);
            }
            optimizedAddToEnd(task);
            nonEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public final Task take() throws InterruptedException {
        return take(Predicates.<Task>alwaysTrue());
    }

    public boolean isEmpty(){
        return underlying.isEmpty();
    }

    public void clear() {
        lock.lock();
        try {
            underlying.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Try to find already existing task which can be merged with
     * the new task
     *
     * @param task
     * 		to find in queue
     * @return null if no object exists
     */
    @Nullable
    protected Task findEqual(final Task task) {
        // Returns the first queued task, in head-to-tail order, whose canBeMerged accepts the new
        // task; both callers hold the lock while it iterates.
        Optional<Task> found = Iterables.tryFind(underlying, new Predicate<Task>() {
            @Override
            public boolean apply(@Nullable Task input) {
                return input!=null && input.canBeMerged(task);
            }
        });
        return found.isPresent()? found.get() : null;
    }

    private void optimizedAddToEnd(final Task task) {
        if (task.getActionType().equals(RunnableTask.ActionType.DELETE)) {
            insertBetweenDeletesAndDownloads(task);
        }  else {
            underlying.add(task);
        }
    }

    private void optimizedAddToFront(final Task task) {
        if (task.getActionType().equals(RunnableTask.ActionType.DOWNLOAD)) {
            insertBetweenDeletesAndDownloads(task);
        } else {
            underlying.addFirst(task);
        }
    }

    /*
    Should be invoked in the presence of lock
     */
    private boolean shouldWait(Predicate<Task> shouldProcessPredicate) {
        // Only the head is tested, so a matching task further back does not end the wait while a
        // non-matching task is first.
        return underlying.isEmpty() ||
                !shouldProcessPredicate.apply(underlying.getFirst());
    }

    public void insertBefore(Task task, Predicate<Task> shouldBeAfterCondition) {
        ListIterator<Task> it = underlying.listIterator();
        while (it.hasNext()) {
            if (shouldBeAfterCondition.apply(it.next())) {
                // Stepping back puts the cursor before the matching element so the add lands in
                // front of it; with no match the loop ends at the tail and the task is appended.
                // Example: [DELETE, DOWNLOAD] plus a new DELETE gives [DELETE, DELETE, DOWNLOAD].
                it.previous();
                break;
            }
        }
        it.add(task);
    }


    public final Task takeDelete() throws InterruptedException {
        return take(new Predicate<Task>() {
            @Override
            public boolean apply(@Nullable Task input) {
                return input != null && input.getActionType() == RunnableTask.ActionType.DELETE;
            }
        });
    }

    private void insertBetweenDeletesAndDownloads(final Task task) {
        insertBefore(
                task,
                new Predicate<Task>() {
                    @Override
                    public boolean apply(@Nullable Task task) {
                        return task!=null && task.getActionType().equals(RunnableTask.ActionType.DOWNLOAD);
                    }
                }
        );
    }

    public Task take(Predicate<Task> shouldProcessPredicate) throws InterruptedException {
        lock.lock();
        try {
            while (shouldWait(shouldProcessPredicate)) {
                nonEmpty.await();
            }
            return underlying.removeFirst();
        } finally {
            lock.unlock();
        }
    }

    public boolean exists(final RunnableTask.ActionType[] types) {
        lock.lock();
        try {
            return Iterables.tryFind(underlying, new Predicate<Task>() {
                @Override
                public boolean apply(@Nullable Task input) {
                    // binarySearch requires types to be sorted in the enum's declaration order; an
                    // unsorted array gives unreliable results.
                    return input!= null && Arrays.binarySearch(types, input.getActionType()) >= 0;
                }
            }).isPresent();
        } finally {
            lock.unlock();
        }
    }

    public TaskDeque<Task> copy() {
        TaskDeque<Task> c = new TaskDeque<>();
        lock.lock();
        try {
            // Each task goes through addToEnd on the copy, so merging and DELETE placement are
            // applied again; the copy's own lock is taken while this one is held.
            for (Task task : underlying) {
                //to use customised insert optimization
                c.addToEnd(task);
            }
        } finally {
            lock.unlock();
        }
        return c;
    }

    @Override
    public String toString() {
        return underlying.toString();
    }
}
