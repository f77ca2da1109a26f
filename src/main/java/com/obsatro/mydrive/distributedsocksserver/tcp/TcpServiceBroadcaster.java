/*
 * Passes TcpService running and stopped callbacks on to a list of subscribed listeners. A fair
 * read-write lock guards the list, so subscription changes shut out broadcasts while broadcasts
 * may run at the same time. A volatile empty flag lets broadcasts and unsubscribe return without
 * locking when there are no subscribers.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpService;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TcpServiceBroadcaster implements TcpService.TcpServiceListener {
    /**
     * Duplicates are kept: a listener subscribed twice is notified twice per event, and each
     * unsubscribe removes only one entry.
     */
    private final List<TcpService.TcpServiceListener> mSubscribers = Lists.newLinkedList();
    private ReentrantReadWriteLock mSubscriberLock = new ReentrantReadWriteLock(true);
    private volatile boolean mSubscriberListIsEmpty = true;

    public void subscribe(TcpService.TcpServiceListener listener) {
        Preconditions.checkArgument(listener != null);
        mSubscriberLock.writeLock().lock();
        try {
            mSubscribers.add(listener);
            mSubscriberListIsEmpty = false;

        } finally {
            mSubscriberLock.writeLock().unlock();
        }
    }

    public void unsubscribe(TcpService.TcpServiceListener listener) {
        Preconditions.checkArgument(listener != null);
        if (!mSubscriberListIsEmpty) {
            mSubscriberLock.writeLock().lock();
            try {
                mSubscribers.remove(listener);
                if(mSubscribers.isEmpty()) {
                    mSubscriberListIsEmpty = true;

                }
            } finally {
                mSubscriberLock.writeLock().unlock();
            }
        }
    }

    /**
     * Listeners run while the read lock is held, so a listener must not subscribe or unsubscribe
     * from inside a callback on the same thread. A ReentrantReadWriteLock cannot upgrade a held
     * read lock to the write lock, and such a call would block.
     */
    @Override
    public void running() {
        if (!mSubscriberListIsEmpty) {
            mSubscriberLock.readLock().lock();
            try {
                for (TcpService.TcpServiceListener listener : mSubscribers) {
                    listener.running();
                }
            } finally {
                mSubscriberLock.readLock().unlock();
            }
        }
    }

    @Override
    public void stopped() {
        if (!mSubscriberListIsEmpty) {
            mSubscriberLock.readLock().lock();
            try {
                for (TcpService.TcpServiceListener listener : mSubscribers) {
                    listener.stopped();
                }
            } finally {
                mSubscriberLock.readLock().unlock();
            }
        }
    }

    /**
     * Removes every subscriber. The flag is set first, so broadcasts that check it from then on
     * skip the list.
     */
    public void unsubscribeAll() {
        if( !mSubscriberListIsEmpty ) {
            mSubscriberListIsEmpty = true;
            mSubscriberLock.writeLock().lock();
            try {
                mSubscribers.clear();
            } finally {
                mSubscriberLock.writeLock().unlock();
            }
        }
    }
}
