package com.obsatro.mydrive.tomtomservices.scenarios;

/**
 * A scenario definition.
 *
 * @param <T> The return type of the scenario.
 */
public interface Scenario<T> {

    /**
     * Execute the scenario.
     *
     * @return The result of the scenario.
     */
    T execute();
}
