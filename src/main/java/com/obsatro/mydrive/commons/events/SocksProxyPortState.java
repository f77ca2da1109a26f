package com.obsatro.mydrive.commons.events;

import com.google.common.base.MoreObjects;

/**
 * The port the phone's local SOCKS proxy listens on (0 while it is not bound).
 */
public class SocksProxyPortState {

    private final int port;

    public SocksProxyPortState(final int port) {
        this.port = port;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SocksProxyPortState && ((SocksProxyPortState) o).port == port;
    }

    @Override
    public int hashCode() {
        return port;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("port", port).toString();
    }
}
