/*
 * Gives static entry points that turn received SOCKS5 byte arrays into version, request and reply
 * objects, each call delegating to the parseMessage of the matching message class.
 * IncompleteSocksMessageException extends InvalidSocksMessageException, so a caller that wants to
 * wait for more bytes on an incomplete message must catch it before the general invalid case.
 */
package com.obsatro.mydrive.distributedsocksserver.socks.protocol;

import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageReply;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageRequest;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageVersion;

public abstract class SocksMessageParser {

    private SocksMessageParser() {
        // Private constructor to prevent instantiating of this convenience
        // class!
    }

    /**
     * Groups the SOCKS5 parsers; like the outer class it has only a private constructor, so it
     * serves purely as a namespace.
     */
    public static abstract class Socks5 {

        private Socks5() {
            // Private constructor to prevent instantiating of this convenience
            // class!
        }

        public static MessageVersion parseVersionMessage(final byte[] message)
                throws IncompleteSocksMessageException,
                InvalidSocksMessageException {
            return MessageVersion.parseMessage(message);
        }

        public static MessageRequest parseRequestMessage(final byte[] message)
                throws IncompleteSocksMessageException,
                InvalidSocksMessageException {
            return MessageRequest.parseMessage(message);
        }

        public static MessageReply parseReplyMessage(final byte[] message)
                throws IncompleteSocksMessageException,
                InvalidSocksMessageException {
            return MessageReply.parseMessage(message);
        }
    }
}
