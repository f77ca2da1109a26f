package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5;

/**
 * Representation of the VER | METHOD message in a socks 5 session
 * <pre>
 * +----+--------+
 * |VER | METHOD |
 * +----+--------+
 * | 1  |   1    |
 * +----+--------+
 * </pre>
 *
 */
public class MessageMethod {

    public static final byte METHOD_UNSUPPORTED = (byte) 0xFF;
    public static final int METHOD_NO_AUTHENTICATION = 0x00;

    private final byte method;

    public MessageMethod(final byte method) {
        this.method = method;
    }

    /**
     * Always two bytes: the socks5 version followed by the chosen method, e.g. 0x00 for no
     * authentication.
     */
    public static byte[] compileMessage(final MessageMethod message) {
        return new byte[] { MessageVersion.SOCKS5_VERSION, message.method };
    }
}
