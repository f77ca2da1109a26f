/*
 * Asks the selector to register a listening ServerSocketChannel for OP_ACCEPT, together with the
 * listener to notify about it.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

final class SelectorRegisterServerSocketAction extends SelectorAction {
    private final ServerSocketChannel mServerSocketChannel;
    private final TcpServer.TcpServerListener mListener;

    SelectorRegisterServerSocketAction(ServerSocketChannel serverSocketChannel, TcpServer.TcpServerListener listener) {
        // Uses the socket-less constructor because a ServerSocketChannel is not a SocketChannel,
        // so mSocket stays null and the channel is kept in its own field.
        super(REGISTER_SERVER_SOCKET_WITH_SELECTOR, SelectionKey.OP_ACCEPT);

        this.mServerSocketChannel = serverSocketChannel;
        this.mListener = listener;
    }

    public ServerSocketChannel getServerSocketChannel() {
        return mServerSocketChannel;
    }

    public TcpServer.TcpServerListener getListener() {
        return mListener;
    }
}
