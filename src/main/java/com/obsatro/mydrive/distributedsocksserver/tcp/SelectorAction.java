/*
 * Describes one request for the selector. mAction holds one of the seven action codes below,
 * mOperation holds a SelectionKey interest bitmask, and mSocket names the channel concerned.
 * Subclasses add the data each action needs.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class SelectorAction {

    /**
     * Action codes stored in mAction; each subclass passes a fixed one to the constructor.
     */
    public static final int REGISTER_SERVER_SOCKET_WITH_SELECTOR = 1;
    public static final int REGISTER_CLIENT_SOCKET_WITH_SELECTOR = 2;
    public static final int UNREGISTER_SOCKET_WITH_SELECTOR = 3;
    public static final int SOCKET_SET_OPTS = 4;
    public static final int SOCKET_CLEAR_OPTS = 5;

    public static final int SOCKET_HAS_DATA_TO_WRITE = 6;
    public static final int SOCKET_NOTIFY_DATA_WRITTEN = 7;

    final SocketChannel mSocket;
    final int mAction;
    final int mOperation;

    /**
     * Socket-less form that leaves mSocket null, for a channel that is not a SocketChannel, such
     * as a server channel being registered.
     */
    protected SelectorAction(int action, int operation) {
        this.mSocket = null;
        this.mAction = action;
        this.mOperation = operation;
    }

    /**
     * Socket form with no interest bits, so mOperation is 0 and prints as "[]".
     */
    protected SelectorAction(SocketChannel socket, int action) {
        if (socket == null) throw new IllegalArgumentException("Socket is null");
        this.mSocket = socket;
        this.mAction = action;
        this.mOperation = 0;
    }

    protected SelectorAction(SocketChannel socket, int action, int operation) {
        if (socket == null) throw new IllegalArgumentException("Socket is null");
        this.mSocket = socket;
        this.mAction = action;
        this.mOperation = operation;
    }

    String getOperationAsString() {
        return operationToString(mOperation);
    }

    @Override
    public String toString() {
        return operationToString(mOperation);
    }

    /**
     * Lists the set bits in a fixed order inside brackets, each followed by a comma. For example,
     * OP_READ | OP_WRITE gives "[READ,WRITE,]" and 0 gives "[]"; any other bits are ignored.
     */
    static String operationToString(int operation) {
        final boolean isRead;
        final boolean isWrite;
        final boolean isConnect;
        final boolean isAccept;

        isRead = (operation & SelectionKey.OP_READ) != 0;
        isWrite = (operation & SelectionKey.OP_WRITE) != 0;
        isConnect = (operation & SelectionKey.OP_CONNECT) != 0;
        isAccept = (operation & SelectionKey.OP_ACCEPT) != 0;
        return "["
                + (isRead ? "READ," : "")
                + (isWrite ? "WRITE," : "")
                + (isConnect ? "CONNECT," : "")
                + (isAccept ? "ACCEPT," : "")
                + "]";
    }
}
