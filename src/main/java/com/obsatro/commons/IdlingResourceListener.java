package com.obsatro.commons;

/**
 * Simple listener to check for loading items (Idling Resource), e.g. downloading files.
 * */
public interface IdlingResourceListener {

    /**
     * Start loading item (file).
     */
    void increment();

    /**
     * Loading item has been completed.
     */
    void decrement();
}
