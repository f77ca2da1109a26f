/*
 * Requests OP_WRITE interest on a socket's channel and can carry bytes to send; the one-argument
 * constructor leaves the data null.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import java.nio.channels.SelectionKey;

final class SelectorWriteAction extends SelectorAction {
    final byte[] mData;
    final TcpSocketImpl mTcpSocket;

    SelectorWriteAction(TcpSocketImpl tcpSocket) {
        this(tcpSocket, null);
    }

    SelectorWriteAction(TcpSocketImpl tcpSocket, byte[] data) {
        super(tcpSocket.getSocketChannel(), SelectorAction.SOCKET_HAS_DATA_TO_WRITE, SelectionKey.OP_WRITE);
        mData = data;
        mTcpSocket = tcpSocket;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getBytes() {
        return mData;
    }
}
