/*
 * Reports a count of bytes written on a socket and carries no interest bits. tcpSocket must be
 * non-null because the constructor reads its channel first.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

final class SelectorDataWriteAction extends SelectorAction {
    final int mNrOfBytesWritten;
    final TcpSocketImpl mTcpSocket;

    SelectorDataWriteAction(TcpSocketImpl tcpSocket, int nrOfBytesWritten) {
        super(tcpSocket.getSocketChannel(), SelectorAction.SOCKET_NOTIFY_DATA_WRITTEN);
        mNrOfBytesWritten = nrOfBytesWritten;
        mTcpSocket = tcpSocket;
    }
}
