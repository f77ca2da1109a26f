/*
 * Shared provider of elapsed milliseconds taken from System.nanoTime, which is meaningful only as
 * a difference between two readings.
 */
package com.obsatro.navcloud.client;

import java.util.concurrent.TimeUnit;

public class NanoTimeProvider implements ElapsedTimeProvider {
    public static final NanoTimeProvider INSTANCE = new NanoTimeProvider();

    @Override
    public long getElapsedTime() {
        // Truncates, so 1,999,999 ns becomes 1 ms.
        return TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
    }
}
