/*
 * Hands out channel ids in ascending order starting at 1 and can be reset to start over.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores incrementing channel ids for socks
 */
public class SocksChannelRegistry {

    private static final long INITIAL_VALUE = 1;

    private volatile AtomicLong counter = new AtomicLong(INITIAL_VALUE);

    public long requestNewChannel() {
        // Throws IllegalStateException once the counter reaches 4294967294, so the last id issued
        // is 4294967293; check and increment are separate steps.
        Preconditions.checkState(counter.get() < 4294967294L);
        return counter.getAndIncrement();
    }

    public void reset() {
        counter.set(INITIAL_VALUE);
    }

}
