/*
 * Pairs an accepting ServerSocketChannel with the TcpServerListener to notify about it, so both
 * can be passed around together and torn down in one call.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "ListeningSocketState")
class ListeningSocketState {

    private final ServerSocketChannel mServerSocketChannel;
    private final TcpServer.TcpServerListener mListener;

    ListeningSocketState(ServerSocketChannel serverSocketChannel, TcpServer.TcpServerListener listener) {
        mServerSocketChannel = serverSocketChannel;
        mListener = listener;
    }

    ServerSocketChannel getServerSocketChannel() {
        return mServerSocketChannel;
    }

    TcpServer.TcpServerListener getTcpServerListener() {
        return mListener;
    }

    /**
     * Acts only on a channel that is still open, so a repeat call does nothing. The listener's
     * closed() runs in finally, so it is called even when close() throws. Exceptions from either
     * step are logged at debug level and swallowed.
     */
    void close() {
        if (mServerSocketChannel.isOpen()) {
            try {
                mServerSocketChannel.close();
            } catch (IOException e) {
                Logger.d(e, "Exception when calling mServerSocketChannel.close()");
            } finally {
                try {
                    mListener.closed();
                } catch (Exception e) {
                    Logger.d(e, "Exception when calling mListener.closed()");
                }
            }
        }
    }
}
