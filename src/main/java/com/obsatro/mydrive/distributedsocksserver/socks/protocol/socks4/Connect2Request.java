/*
 * Converts a SOCKS4 CONNECT request into the bytes of an equivalent SOCKS5 CONNECT request with an
 * IPv4 address. translate runs parse, which checks the raw bytes (length, version, trailing NULL),
 * fills a private Connect2Request with command, port and address, and then rejects any command
 * other than CONNECT; the filled object is then compiled through MessageRequest. While parsing, a
 * destination port equal to the server's own port or an address equal to the host's IP is swapped
 * for the configured SOCKS4 default, each independently. The user ID bytes between the address and
 * the final NULL are not read.
 */
package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks4;

import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageRequest;

import java.util.Arrays;

/**
 * This class translates a socks4 CONNECT request into the equivalent socks5 request.
 *
 */
public class Connect2Request {
    /**
     * Offsets follow the SOCKS4 layout: VN at 0, CD at 1, port at 2 and 3 with the high byte
     * first, the IPv4 address at 4 to 7, and the user ID from 8 up to a terminating NULL.
     */
    private static final int BYTE_CD = 1;
    private static final int BYTE_DSTPORT1 = 2;
    private static final int BYTE_DSTPORT2 = 3;
    private static final int BYTE_START_DSTIP = 4;
    private static final int LENGTH_WITHOUT_USERID = 9; // vn + cd + destport + destip + NULL byte for userID
    private static final int DSTADDR_LENGTH = 4;
    private static final byte CD_CONNECT = 0x01;
    public static final byte SOCKS4_VERSION = 0x04;
    private static final int BYTE_VN = 0;
    private static final int SOCKS4NULL = 0;

    /**
     * Parsed values of one request; instances are created only inside parse and are never exposed.
     */
    private int dstport;
    private byte[] dstip;
    private byte cd;

    static byte[] translate(byte[] socks4Connect, SocksConfiguration configuration)
            throws IncompleteSocksMessageException, InvalidSocksMessageException {
        final Connect2Request socks4ConnectObj = parse(socks4Connect, configuration);
        return translate(socks4ConnectObj);
    }

    /**
     * Produces a 10-byte SOCKS5 message: version, CONNECT, a zero reserved byte, the IPv4 type,
     * the four address bytes and the port with its high byte first.
     */
    private static byte[] translate(Connect2Request socks4ConnectObj) {
        return MessageRequest.compileMessage(MessageRequest.CMD_CONNECT, MessageRequest.ATYP_IPV4,
                socks4ConnectObj.dstip, socks4ConnectObj.dstport);
    }

    private static Connect2Request parse(byte[] socks4Connect, SocksConfiguration configuration)
            throws InvalidSocksMessageException, IncompleteSocksMessageException {
        preValidate(socks4Connect);
        Connect2Request msg = parse2Object(socks4Connect, configuration);
        validateObject(msg);
        return msg;
    }

    private static void validateObject(Connect2Request msg) throws InvalidSocksMessageException {
        if (msg.cd != CD_CONNECT) {
            throw new InvalidSocksMessageException(
                    "Only accepts socks4 cd = CONNECT (0x01), but was: " + msg.cd);
        }
    }

    private static Connect2Request parse2Object(byte[] socks4Connect, SocksConfiguration configuration) {
        Connect2Request msg = new Connect2Request();
        msg.cd = socks4Connect[BYTE_CD];
        msg.dstport = parsePort(socks4Connect, configuration);
        msg.dstip = parseDstIp(socks4Connect, configuration);
        return msg;
    }

    private static byte[] parseDstIp(byte[] socks4Connect, SocksConfiguration configuration) {
        byte[] dstIp = new byte[DSTADDR_LENGTH];
        for (int i = 0; i < DSTADDR_LENGTH; i++) {
            dstIp[i] = socks4Connect[i + BYTE_START_DSTIP];
        }
        if (androidBugDetected(configuration, dstIp)) {
            dstIp = configuration.getSocks4DefaultDestinationHost();
        }
        return dstIp;
    }

    private static int parsePort(byte[] socks4Connect, SocksConfiguration configuration) {
        // Big-endian port; masking each byte with 0xFF undoes sign extension, so bytes 0x1F and
        // 0x90 give (31 << 8) | 144 = 8080 instead of a negative value.
        int dstPort = (((socks4Connect[BYTE_DSTPORT1] & 0xFF) << 8) & 0xFFFF
                | (socks4Connect[BYTE_DSTPORT2] & 0xFF)) & 0xFFFF;
        if (androidBugDetected(configuration, dstPort)) {
            dstPort = configuration.getSocks4DefaultDestinationPort();
        }
        return dstPort;
    }

    // A destination equal to this server's own port or host is replaced by the configured socks4 default.
    private static boolean androidBugDetected(SocksConfiguration configuration, int dstPort) {
        return dstPort == configuration.getServerPort();
    }

    private static boolean androidBugDetected(SocksConfiguration configuration, byte[] dstIp) {
        return Arrays.equals(dstIp, configuration.getHostIp());
    }

    private static void preValidate(byte[] socks4Connect)
            throws IncompleteSocksMessageException, InvalidSocksMessageException {
        // The length check must run first: it guarantees that indexes 0 to 8 exist before any byte
        // is read, so an empty or short array gives an incomplete exception rather than an index
        // error.
        validateMessageMinimumLength(socks4Connect);
        validateVn(socks4Connect);
        validateMessageEnd(socks4Connect);
    }

    private static void validateMessageEnd(byte[] socks4Connect) throws InvalidSocksMessageException {
        // Only the final byte is checked, so the array passed in must end at the user ID
        // terminator; extra bytes after it fail here unless the last one is zero.
        if (socks4Connect[socks4Connect.length - 1] != SOCKS4NULL) {
            throw new InvalidSocksMessageException("Expected last byte of socks4 message to be NULL (0x00)");
        }
    }

    private static void validateMessageMinimumLength(byte[] socks4Connect)
            throws IncompleteSocksMessageException {
        if (socks4Connect.length < LENGTH_WITHOUT_USERID) {
            throw new IncompleteSocksMessageException();
        }
    }

    private static void validateVn(byte[] socks4Connect) throws InvalidSocksMessageException {
        final byte vn = socks4Connect[BYTE_VN];
        if (vn != SOCKS4_VERSION) {
            throw new InvalidSocksMessageException(
                    "Not a valid socks 4 message. Expected vn=4, but was vn=" + vn);
        }
    }

}
