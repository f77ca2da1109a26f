/*
 * Holds a SOCKS5 reply (result code, address type, bound address and port) and converts between
 * that object and its wire bytes. compileMessage writes a reply to send, parseMessage reads a
 * received one, and createGeneralFailureMessage builds a ready-made failure. Only two address
 * sizes are handled: IPv4 takes 4 bytes and every other address type is treated as 16 bytes, so a
 * reply is either 10 or 22 bytes long.
 */
package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5;

import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;

import java.util.Locale;

/**
 * Socks 5 reply message format:
 * <pre>
 * +----+-----+-------+------+----------+----------+
 * |VER | REP |  RSV  | ATYP | BND.ADDR | BND.PORT |
 * +----+-----+-------+------+----------+----------+
 * | 1  |  1  | X'00' |  1   | Variable |    2     |
 * +----+-----+-------+------+----------+----------+
 * </pre>
 *
 */
public class MessageReply {

    public static final byte REP_SUCCEEDED = 0x00;
    public static final byte REP_GENERAL_SOCKS_FAILURE = 0x01;
    public static final byte REP_NOT_ALLOWED = 0x02;
    public static final byte REP_NETWORK_UNREACHABLE = 0x03;
    public static final byte REP_HOST_UNREACHABLE = 0x04;
    public static final byte REP_CONNECTION_REFUSED = 0x05;
    public static final byte REP_TTL_EXPIRED = 0x06;
    public static final byte REP_COMMAND_NOT_SUPPORTED = 0x07;
    public static final byte REP_ADDRESS_TYPE_NOT_SUPPORTED = 0x08;

    private static final int ADDRLENGTH_IPV4 = 4;
    private static final int ADDRLENGTH_IPV6 = 16;
    /**
     * Version, reply code, reserved byte, address type and two port bytes.
     */
    private static final int MESSAGE_LENGTH_WITHOUT_ADDRESS = 6;
    private static final int MINIMUM_LENGTH = 7;
    private static final int VER_BYTE = 0;
    private static final int REP_BYTE = 1;
    private static final byte RESERVED_VALUE = 0x00;
    private static final int ATYP_BYTE = 3;

    public static final byte ATYP_IPV4 = 0x01;
    public static final byte ATYP_IPV6 = 0x04;

    private static final int ADDR_BYTE_START = 4;

    private final byte rep;
    private final byte atyp;
    private final byte[] host;
    private final int port;

    /**
     * The host array is stored as given; compileMessage needs it to hold at least 4 bytes for IPv4
     * or 16 otherwise, or the copy throws.
     */
    public MessageReply(final byte rep, final byte atyp, final byte[] host, final int port) {
        this.rep = rep;
        this.atyp = atyp;
        this.host = host;
        this.port = port;
    }

    public static byte[] compileMessage(final MessageReply message) {
        final int addrLength = message.atyp == ATYP_IPV4 ? ADDRLENGTH_IPV4 : ADDRLENGTH_IPV6;
        final byte[] compiled = new byte[MESSAGE_LENGTH_WITHOUT_ADDRESS + addrLength];
        compiled[VER_BYTE] = MessageVersion.SOCKS5_VERSION;
        compiled[REP_BYTE] = message.rep;
        compiled[REP_BYTE + 1] = RESERVED_VALUE;
        compiled[ATYP_BYTE] = message.atyp;
        System.arraycopy(message.host, 0, compiled, ADDR_BYTE_START, addrLength);
        // The port is written high byte then low byte, so 1080 (0x0438) gives 0x04 and then 0x38.
        compiled[ADDR_BYTE_START + addrLength] = (byte) (message.port >> 8);
        compiled[ADDR_BYTE_START + addrLength + 1] = (byte) (message.port & 0XFF);
        return compiled;
    }

    public static MessageReply parseMessage(final byte[] message) throws IncompleteSocksMessageException, InvalidSocksMessageException {
        // Anything under 7 bytes is too short to reach the address type; messages of 7 to 9 bytes
        // pass here but are still reported incomplete by the exact-length check below.
        if (message.length < MINIMUM_LENGTH) {
            throw new IncompleteSocksMessageException();
        }
        byte ver  = message[VER_BYTE];
        if (ver != MessageVersion.SOCKS5_VERSION) {
            throw new InvalidSocksMessageException("Invalid socks version");
        }

        byte rep = message[REP_BYTE];
        // Bytes are signed, so any code of 0x80 or more is negative and fails the lower bound;
        // only 0x00 to 0x08 pass. The reserved byte is not checked.
        if (rep < REP_SUCCEEDED || rep > REP_ADDRESS_TYPE_NOT_SUPPORTED) {
            throw new InvalidSocksMessageException("Received invalid rep value");
        }
        // In reply the rep is fine at this point (only thing we could determine at the moment from the message before hand)

        byte atyp = message[ATYP_BYTE];
        int addrLength = ADDRLENGTH_IPV6;
        if (atyp == ATYP_IPV4) {
            addrLength = ADDRLENGTH_IPV4;
        }

        MessageReply reply;
        // The length must match exactly: fewer bytes mean more are still to come, and more bytes
        // are rejected as invalid, so the array must hold one reply and nothing after it.
        if (message.length == MESSAGE_LENGTH_WITHOUT_ADDRESS + addrLength) {
            if (rep == REP_SUCCEEDED) {
                validateMessageLength(message, addrLength);
                byte[] addr = new byte[addrLength];
                System.arraycopy(message, ADDR_BYTE_START, addr, 0, addrLength);
                int port = ((message[ADDR_BYTE_START + addrLength] & 0xFF) << 8)
                        + (message[ADDR_BYTE_START + addrLength + 1] & 0xFF);
                reply = new MessageReply(rep, atyp, addr, port);
            } else {
                // For a failure code the address and port bytes in the message are ignored; the
                // result holds a zero-filled address of the expected size and port 0.
                final byte[] addr = new byte[addrLength];
                reply = new MessageReply(rep, atyp, addr, 0);
            }
        } else if (message.length < MESSAGE_LENGTH_WITHOUT_ADDRESS + addrLength) {
            throw new IncompleteSocksMessageException();
        } else {
            throw new InvalidSocksMessageException();
        }
        return reply;
    }

    private static void validateMessageLength(final byte[] message, final int addrLength) throws InvalidSocksMessageException {
        final int expectedLength = MESSAGE_LENGTH_WITHOUT_ADDRESS + addrLength;
        if (message.length != expectedLength) {
            throw new InvalidSocksMessageException(String.format(Locale.UK,
                    "Length expected is %d (Standard size %d bytes + address length of %d bytes), but was %d",
                    expectedLength, MESSAGE_LENGTH_WITHOUT_ADDRESS, addrLength, message.length));
        }
    }

    public byte getRep() {
        return rep;
    }

    public byte[] getHost() {
        return host;
    }

    public byte getAtyp() {
        return atyp;
    }

    public int getPort() {
        return port;
    }

    /**
     * Yields ten bytes: the SOCKS5 version byte, code 0x01, a zero reserved byte, the IPv4 type,
     * four zero address bytes and port 0.
     */
    public static byte[] createGeneralFailureMessage() {
        return compileMessage(new MessageReply(REP_GENERAL_SOCKS_FAILURE, ATYP_IPV4, new byte [ADDRLENGTH_IPV4] , 0));
    }

}
