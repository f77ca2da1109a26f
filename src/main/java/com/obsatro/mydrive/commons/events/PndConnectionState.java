/*
 * Immutable connection event for the PND: an enum state plus a PND type string, compared by value.
 * The one-argument constructor leaves the type null, and Guava's null-tolerant helpers let equals,
 * hashCode and toString handle that.
 */
package com.obsatro.mydrive.commons.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Connection state of the PND (head unit), with the type of the connected PND when connected.
 */
public class PndConnectionState {

    public enum ConnectionState {
        ENABLED_CONNECTED,
        ENABLED_NOT_CONNECTED
    }

    private final ConnectionState state;
    private final String connectedPndType;

    public PndConnectionState(final ConnectionState state) {
        // The type stays null here, so getConnectedPndType returns null and callers must check for
        // it.
        this(state, null);
    }

    public PndConnectionState(final ConnectionState state, final String connectedPndType) {
        this.state = state;
        this.connectedPndType = connectedPndType;
    }

    public ConnectionState getState() {
        return state;
    }

    public String getConnectedPndType() {
        return connectedPndType;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof PndConnectionState)) {
            return false;
        }
        final PndConnectionState that = (PndConnectionState) o;
        // Objects.equal treats two null types as equal, so two states built without a type compare
        // equal when the enums match.
        return state == that.state && Objects.equal(connectedPndType, that.connectedPndType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(state, connectedPndType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("state", state)
                .add("connectedPndType", connectedPndType).toString();
    }
}
