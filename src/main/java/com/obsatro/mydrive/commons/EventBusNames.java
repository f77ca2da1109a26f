/*
 * Holds the model event bus name; instantiation is blocked.
 */
package com.obsatro.mydrive.commons;

public final class EventBusNames {

    public static final String MODEL = "ModelEventBus";

    private EventBusNames() {
    }
}
