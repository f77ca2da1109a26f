/*
 * Turns SOCKS5 method, reply and data message objects into their wire bytes by handing each call
 * to the static compileMessage of the matching message class; it holds no state and cannot be
 * instantiated.
 */
package com.obsatro.mydrive.distributedsocksserver.socks.protocol;

import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageData;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageMethod;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageReply;

public abstract class SocksMessageCompiler {

    private SocksMessageCompiler() {
        // Private constructor to prevent instantiating of this convenience
        // class!
    }

    /**
     * The result is always two bytes: the SOCKS5 version byte followed by the chosen method.
     */
    public static byte[] compileMethodMessage(final MessageMethod message) {
        return MessageMethod.compileMessage(message);
    }

    public static byte[] compileReply(final MessageReply message) {
        return MessageReply.compileMessage(message);
    }

    public static byte[] compileDataMessage(final MessageData messageData) {
        return MessageData.compileMessage(messageData);
    }
}
