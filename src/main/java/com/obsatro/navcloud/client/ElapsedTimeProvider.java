package com.obsatro.navcloud.client;

/**
 * Interface for a service to provide the information about the elapsed time in a device (e.g. using monotonic clock).
 */
public interface ElapsedTimeProvider {
    /**
     * @return the device elapsed time as a long value.
     */
    long getElapsedTime();
}
