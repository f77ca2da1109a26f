package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5;

/**
 * This class simply encapsulates any data as a data message.
 *
 */
public class MessageData {

    private final byte[] data;

    public MessageData(final byte[] data) {
        this.data = data;
    }

    /**
     * Returns the wrapped array itself, so later changes to it alter the compiled message.
     */
    public static byte[] compileMessage(final MessageData messageData) {
        // No further processing here!
        return messageData.data;
    }
}
