/*
 * Wraps a TCP port number, rejecting negative values with an IllegalArgumentException at
 * construction; zero is accepted.
 */
package com.obsatro.mydrive.connections.connection.tcp;

import com.google.common.base.Preconditions;

public class TcpPort {

    private final int mPortNumber;

    public TcpPort(final int portNumber) {
        Preconditions.checkArgument(portNumber >= 0, "portNumber must be positive");
        mPortNumber = portNumber;
    }

    public int getPortNumber() {
        return mPortNumber;
    }
}
