/*
 * Immutable value holding whether the hello procedure finished and an optional name for the
 * connected device. equals and hashCode both cover the flag and the Optional, so two events with
 * the same outcome and name compare equal.
 */
package com.obsatro.mydrive.commons.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

/**
 * Tells whether the hello procedure with the head unit has completed, and the name of the device.
 */
public class HelloProcedureCompleted {

    private final boolean completed;
    /**
     * Equality compares the Optional itself: two absent names are equal, and present names compare
     * by their strings.
     */
    private final Optional<String> connectedDeviceName;

    public HelloProcedureCompleted(final boolean completed, final Optional<String> connectedDeviceName) {
        this.completed = completed;
        this.connectedDeviceName = connectedDeviceName;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Optional<String> getConnectedDeviceName() {
        return connectedDeviceName;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof HelloProcedureCompleted)) {
            return false;
        }
        final HelloProcedureCompleted that = (HelloProcedureCompleted) o;
        return completed == that.completed && Objects.equal(connectedDeviceName, that.connectedDeviceName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal events give equal hash codes.
        return Objects.hashCode(completed, connectedDeviceName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("completed", completed)
                .add("connectedDeviceName", connectedDeviceName).toString();
    }
}
