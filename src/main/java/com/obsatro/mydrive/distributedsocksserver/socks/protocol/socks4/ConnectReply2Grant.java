/*
 * Converts a SOCKS5 reply into the 8-byte SOCKS4 reply. The reply is parsed with MessageReply and
 * its host must be four bytes long. The output carries version 0, a mapped result code, the port
 * with its high byte first and the IPv4 address. Failure replies parse to a zeroed address and
 * port 0, so a failed IPv4 reply yields zeros in those fields.
 */
package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks4;

import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageReply;

/**
 * This class handles socks5 replies and translates them into the corresponding socks4 reply. Only ipv4 replies are
 * supported, so the LENGTH is fixed. The mapping of reply codes is not configurable.
 *
 */
public class ConnectReply2Grant {
    private static final int BYTE_DSTHOST_START = 4;
    private static final int BYTE_PORT2 = 3;
    private static final int BYTE_PORT1 = 2;
    private static final int BYTE_CD = 1;
    private static final int BYTE_VN = 0;
    private static final byte CD_GRANTED = 0x5A;
    private static final byte CD_REJECTED_OR_FAILED = 0x5B;
    private static final byte CD_FAILED_CANNOT_CONNECT = 0x5C;
    private static final int DSTHOST_LENGTH = 4;
    private static final int LENGTH = 8;

    public static byte[] translateConnectReply2Grant(final byte[] data)
            throws IncompleteSocksMessageException, InvalidSocksMessageException {
        final MessageReply socks5 = MessageReply.parseMessage(data);
        // A reply with any address type other than IPv4 parses to a 16-byte host and is rejected
        // here rather than truncated.
        validateHost(socks5);
        byte[] out = new byte[LENGTH];
        out[BYTE_VN] = 0;
        out[BYTE_CD] = translateRep2Cd(socks5.getRep());
        // For example, port 8080 (0x1F90) gives 0x1F and then 0x90.
        out[BYTE_PORT1] = (byte) ((socks5.getPort() & 0XFF00) >> 8);
        out[BYTE_PORT2] = (byte) (socks5.getPort() & 0X00FF);
        System.arraycopy(socks5.getHost(), 0, out, BYTE_DSTHOST_START, DSTHOST_LENGTH);
        return out;
    }

    private static void validateHost(MessageReply socks5) throws InvalidSocksMessageException {
        if (DSTHOST_LENGTH != socks5.getHost().length) {
            throw new InvalidSocksMessageException("Expected 4 bytes for ipv4 host");
        }
    }

    /**
     * Maps success to granted (0x5A); network or host unreachable, refused and TTL expired to
     * cannot-connect (0x5C); every other code, such as general failure or command not supported,
     * stays at rejected (0x5B).
     */
    static byte translateRep2Cd(final byte rep) {
        int cd = CD_REJECTED_OR_FAILED;
        switch (rep) {
            case MessageReply.REP_SUCCEEDED:
                cd = CD_GRANTED;
                break;
            case MessageReply.REP_NETWORK_UNREACHABLE:
            case MessageReply.REP_HOST_UNREACHABLE:
            case MessageReply.REP_CONNECTION_REFUSED:
            case MessageReply.REP_TTL_EXPIRED:
                cd = CD_FAILED_CANNOT_CONNECT;
                break;
            default:
                // SOCKS4 does not support any way to split up all different error types.
                break;
        }
        return (byte) cd;
    }
}
