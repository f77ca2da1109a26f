package com.obsatro.navcloud.client.android.util;

import android.os.SystemClock;

import com.obsatro.navcloud.client.ElapsedTimeProvider;

/**
 * Bases its notion of time on {@link SystemClock#elapsedRealtime()}. The elapsed time shall not be
 * affected by adjusting the current time of the system.
 */
public class SystemClockTimeProvider implements ElapsedTimeProvider {

    /**
     * Shared instance: the class holds no state, so one object can serve every caller.
     */
    public static final SystemClockTimeProvider INSTANCE = new SystemClockTimeProvider();

    /** {@inheritDoc} */
    @Override
    public long getElapsedTime() {
        // Milliseconds since boot, counting time spent in deep sleep.
        return SystemClock.elapsedRealtime();
    }
}
