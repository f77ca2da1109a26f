/*
 * Asks the selector to register a client SocketChannel for OP_CONNECT, keeping the TcpSocketImpl
 * passed with it so that connect readiness can be tied back to that socket.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class SelectorRegisterClientSocketAction extends SelectorAction {
    private final TcpSocketImpl mTcpSocket;

    SelectorRegisterClientSocketAction(SocketChannel socketChannel, TcpSocketImpl tcpSocket) {
        super(socketChannel, REGISTER_CLIENT_SOCKET_WITH_SELECTOR, SelectionKey.OP_CONNECT);
        mTcpSocket = tcpSocket;
    }

    public TcpSocketImpl getTcpSocket() {
        return mTcpSocket;
    }
}
