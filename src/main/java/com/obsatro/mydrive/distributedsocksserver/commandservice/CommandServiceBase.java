package com.obsatro.mydrive.distributedsocksserver.commandservice;

import com.google.common.collect.Lists;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class CommandServiceBase implements EventDrivenCommandService {
    /**
     * Duplicates are allowed: a listener added twice is notified twice, and remove drops only one
     * entry.
     */
    protected List<EventDrivenCommandServiceListener> mListeners = Lists.newArrayList();
    /**
     * The fair lock keeps waiting add and remove calls from being starved by a steady stream of
     * broadcasts.
     */
    private ReentrantReadWriteLock mListenerLock = new ReentrantReadWriteLock(true);

    /**
     * Add a listener to the command service.
     *
     * @param listener the listener
     */
    @Override
    public void addListener(EventDrivenCommandServiceListener listener) {
        mListenerLock.writeLock().lock();
        try {
            mListeners.add(listener);
        } finally {
            mListenerLock.writeLock().unlock();
        }
    }

    /**
     * Remove a command service listener.
     *
     * @param listener the listener
     */
    @Override
    public void removeListener(EventDrivenCommandServiceListener listener) {
        mListenerLock.writeLock().lock();
        try {
            mListeners.remove(listener);
        } finally {
            mListenerLock.writeLock().unlock();
        }
    }

    /**
     * Broadcast that the command service process() has been called. Notifies all the listeners of this action.
     *
     * @param command the command that has been processed.
     */
    protected void broadcastProcess(Command command) {
        mListenerLock.readLock().lock();
        try {
            // Listeners run while the read lock is held. A listener that calls addListener or
            // removeListener from process() or closed() blocks forever, because a read lock cannot
            // be upgraded to the write lock.
            for (EventDrivenCommandServiceListener listener : mListeners) {
                listener.process(command);
            }
        } finally {
            mListenerLock.readLock().unlock();
        }
    }

    /**
     * Broadcast that the command service has been closed. Notifies all the listeners of this action.
     */
    protected void broadcastClosed() {
        mListenerLock.readLock().lock();
        try {
            for (EventDrivenCommandServiceListener listener : mListeners) {
                listener.closed();
            }
        } finally {
            mListenerLock.readLock().unlock();
        }
    }
}
