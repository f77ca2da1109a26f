package com.obsatro.mydrive.communication.peers;

import com.obsatro.mydrive.communication.wrappers.CommunicationSocket;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import java.io.IOException;
import java.net.InetAddress;

import nl.sylevia.commons.logging.Log;

/**
 * Actively connects to the remote peer.
 */
@Log(tag = "TcpClientPeer")
public class TcpClientPeer extends CommunicationPeer {
    /**
     * Exactly one of mInetAddress and mHostName is set, depending on the constructor used.
     */
    private final InetAddress mInetAddress;
    private final String mHostName;
    private final int mPort;
    private TcpSocketWrapper mSocket;

    /**
     * Create a new peer that connects to the host and port specified.
     *
     * @param uncaughtExceptionHandler The handler for uncaught exceptions.
     * @param hostName                 The hostname to connect to.
     * @param port                     The port to use.
     */
    public TcpClientPeer(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                         final String hostName,
                         final int port) {
        super(uncaughtExceptionHandler);
        mHostName = hostName;
        mPort = port;
        mInetAddress = null;
    }

    public TcpClientPeer(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                         final InetAddress inetAddress,
                         final int port) {
        super(uncaughtExceptionHandler);
        mHostName = null;
        mPort = port;
        mInetAddress = inetAddress;
    }

    /**
     * Nothing is held between connections, so there is nothing to release.
     */
    @Override
    protected void stopPeer() {

    }

    @Override
    protected CommunicationSocket getConnectedSocket() throws IOException {
        String hostName = mHostName;
        if (mInetAddress != null) {
            // getHostName may do a reverse lookup. The connection is then made by name.
            hostName = mInetAddress.getHostName();
        }
        // Each call creates a new socket and replaces the previous reference.
        mSocket = new TcpSocketWrapper(hostName, mPort);
        mSocket.connect();
        return mSocket;
    }
}
