/*
 * Represents a SOCKS5 request and converts it to and from bytes. compileMessage builds a request
 * from command, address type, address and port, and puts a length byte before the address when it
 * is a domain name. parseMessage checks the version, derives the address length from the address
 * type, and then extracts the address and port. It tolerates bytes after the request and keeps
 * exactly the request's own bytes in rawBytes, so a caller can tell how many bytes were used. The
 * command byte is not validated.
 */
package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5;

import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;

import java.util.Arrays;
import java.util.Locale;

/**
 * This class is a representation of the socks5 request message:
 * <pre>
 * +----+-----+-------+------+----------+----------+
 * |VER | CMD |  RSV  | ATYP | DST.ADDR | DST.PORT |
 * +----+-----+-------+------+----------+----------+
 * | 1  |  1  | X'00' |  1   | Variable |    2     |
 * +----+-----+-------+------+----------+----------+
 * </pre>
 */
public class MessageRequest {
    public static final byte CMD_CONNECT = 0x01;
    public static final byte ATYP_IPV4 = 0x01;
    public static final byte ATYP_FQDN = 0x03;
    public static final byte ATYP_IPV6 = 0x04;
    private static final int MINIMUM_MESSAGE_SIZE = 10;
    private static final int VERSION_BYTE = 0;
    private static final int COMMAND_BYTE = 1;
    private static final int ADDRESS_TYPE_BYTE = 3;
    private static final int DESTINATION_ADDRES_STARTBYTE = 4;
    private static final int ADDRLENGTH_IPV4 = 4;
    private static final int ADDRLENGTH_IPV6 = 16;
    private static final int DESTINATION_PORT_LENGTH = 2;
    private static final int ADDRLENGTH_FQDN_MINIMAL = 4;
    /**
     * Version, command, reserved and address-type bytes before the address, plus two port bytes: 6
     * in all.
     */
    private static final int SIZE_WITHOUT_ADDRESS = DESTINATION_ADDRES_STARTBYTE + DESTINATION_PORT_LENGTH;

    private final byte ver;
    private final byte cmd;
    private final byte atyp;
    /**
     * For a domain name this counts the length byte as well as the name; getDestAddrLength removes
     * it again.
     */
    private final short destAddrLength;
    private final byte[] destAddr;
    private final int port;
    private final byte[] rawBytes;

    public MessageRequest(final byte ver, final byte cmd, final byte atyp, final short destAddrLength,
            final byte[] destAddr, final int port, final byte[] rawBytes) {
        this.ver = ver;
        this.cmd = cmd;
        this.atyp = atyp;
        this.destAddrLength = destAddrLength;
        this.destAddr = destAddr;
        this.port = port;
        this.rawBytes = rawBytes;
    }

    public static byte[] compileMessage(final byte cmd, final byte atyp, final byte[] destAddr, final int port) {
        // For example, an 11-byte domain name gives 1 + 11 + 6 = 18 bytes and an IPv4 address
        // gives 4 + 6 = 10; the reserved byte stays zero because new arrays start zeroed.
        byte[] out = new byte[(atyp == ATYP_FQDN ? 1 : 0) + (destAddr.length + SIZE_WITHOUT_ADDRESS)];
        out[VERSION_BYTE] = MessageVersion.SOCKS5_VERSION;
        out[COMMAND_BYTE] = cmd;
        out[ADDRESS_TYPE_BYTE] = atyp;
        int port_start_byte = compileDstAddr(atyp, destAddr, out);
        out[port_start_byte] = (byte) ((port & 0XFF00) >> 8);
        out[port_start_byte + 1] = (byte) (port & 0X00FF);
        return out;
    }

    /**
     * Writes the address at offset 4, after a one-byte length for a domain name, and returns the
     * offset where the port starts: 8 for IPv4, or 4 + 1 + the name length for a domain name.
     */
    private static int compileDstAddr(final byte atyp, final byte[] destAddr, byte[] out) {
        int addr_start = DESTINATION_ADDRES_STARTBYTE;
        if (atyp == ATYP_FQDN) {
            out[DESTINATION_ADDRES_STARTBYTE] = (byte) (destAddr.length & 0XFF);
            addr_start += 1;
        }
        System.arraycopy(destAddr, 0, out, addr_start, destAddr.length);
        return addr_start + destAddr.length;
    }

    public static MessageRequest parseMessage(final byte[] data) throws IncompleteSocksMessageException, InvalidSocksMessageException {
        // Ten bytes is the smallest IPv4 request; this check also ensures that the domain-name
        // length byte at offset 4 can be read.
        if (data.length < MINIMUM_MESSAGE_SIZE) {
            throw new IncompleteSocksMessageException();
        }

        byte[] destAddr;
        byte ver = data[VERSION_BYTE];
        if (ver != MessageVersion.SOCKS5_VERSION) {
            throw new InvalidSocksMessageException("Unsupported socks version");
        }
        byte cmd = data[COMMAND_BYTE];
        byte atyp = data[ADDRESS_TYPE_BYTE];

        short destAddrLength = determineAddressLength(data, atyp);
        int messageLength = destAddrLength + SIZE_WITHOUT_ADDRESS;

        // Fewer bytes than the request needs means it is incomplete; extra bytes are allowed and
        // are dropped from rawBytes by the copy below.
        if (messageLength > data.length) {
            throw new IncompleteSocksMessageException();
        }

        if (atyp == ATYP_FQDN) {
            destAddr = getDestAddresFromFQDNRequestMessage(destAddrLength, data);
        } else {
            destAddr = getDestAddresFromRequestMessage(destAddrLength, data);
        }

        int port = getPortFromRequestMessage(destAddrLength, data);

        byte[] out = Arrays.copyOf(data, messageLength);

        return new MessageRequest(ver, cmd, atyp, destAddrLength, destAddr, port, out);
    }

    private static short determineAddressLength(final byte[] data, final byte atyp) throws InvalidSocksMessageException {
        short addressLength = ADDRLENGTH_IPV4;
        switch (atyp) {
            case ATYP_IPV4:
                // Address is 4 bytes
                addressLength = ADDRLENGTH_IPV4;
                break;
            case ATYP_IPV6:
                // Address is 16 bytes
                addressLength = ADDRLENGTH_IPV6;
                break;
            // For example, a name-length byte of 11 gives 12, so the request spans 12 + 6 = 18
            // bytes, the name is read from offsets 5 to 15 and the port from 16 and 17. Masking
            // with 0xFF keeps lengths above 127 positive.
            case ATYP_FQDN:
                // Length byte of the name plus the name itself
                addressLength = (short) ((data[ADDRESS_TYPE_BYTE + 1] & 0xFF) + 1);
                break;
            default:
                throw new InvalidSocksMessageException(
                        String.format(Locale.UK, "Invalid atyp field with value %d", (atyp & 0xFF)));
        }
        return addressLength;
    }

    private static byte[] getDestAddresFromRequestMessage(final short destAddrLength, final byte[] data) {
        byte[] address = new byte[destAddrLength];
        System.arraycopy(data, DESTINATION_ADDRES_STARTBYTE, address, 0, destAddrLength);
        return address;
    }

    private static byte[] getDestAddresFromFQDNRequestMessage(short destAddrLength, final byte[] data) {
        byte[] address = new byte[destAddrLength - 1];
        System.arraycopy(data, DESTINATION_ADDRES_STARTBYTE + 1, address, 0, destAddrLength - 1);
        return address;
    }

    private static int getPortFromRequestMessage(final short destAddrLength, final byte[] data) {
        // This works for every address type because destAddrLength already includes the
        // domain-name length byte; the port is read big-endian.
        int msb = DESTINATION_ADDRES_STARTBYTE + destAddrLength;
        int lsb = msb + 1;
        return ((data[msb] & 0xFF) << 8) | (data[lsb] & 0xFF);
    }

    public byte getVer() {
        return ver;
    }

    public byte getCmd() {
        return cmd;
    }

    public byte getAtyp() {
        return atyp;
    }

    public short getDestAddrLength() {
        return atyp == ATYP_FQDN ? (short) (destAddrLength - 1) : destAddrLength;
    }

    public byte[] getDestAddr() {
        // No conversion needed here. This destAddr went through determination if FQDN or raw byte address
        return destAddr;
    }

    public int getPort() {
        return port;
    }

    /**
     * For a parsed request this is a copy of exactly the bytes the request used, so later changes
     * to the input array do not affect it.
     */
    public byte[] getRawBytes() {
        return rawBytes;
    }

}
