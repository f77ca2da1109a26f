package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5;

import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;

import java.util.Arrays;
import java.util.Locale;

/**
 * SOCKS 5 version identifier/method selection message.
 */

/*
    The client connects to the server, and sends a version
    identifier/method selection message:

            +----+----------+----------+
            |VER | NMETHODS | METHODS  |
            +----+----------+----------+
            | 1  |    1     | 1 to 255 |
            +----+----------+----------+

    The VER field is set to X'05' for this version of the protocol.  The
    NMETHODS field contains the number of method identifier octets that
    appear in the METHODS field.

    The server selects from one of the methods given in METHODS, and
    sends a METHOD selection message:

            +----+--------+
            |VER | METHOD |
            +----+--------+
            | 1  |   1    |
            +----+--------+

    If the selected METHOD is X'FF', none of the methods listed by the
    client are acceptable, and the client MUST close the connection.

    The values currently defined for METHOD are:

            o  X'00' NO AUTHENTICATION REQUIRED
            o  X'01' GSSAPI
            o  X'02' USERNAME/PASSWORD
            o  X'03' to X'7F' IANA ASSIGNED
            o  X'80' to X'FE' RESERVED FOR PRIVATE METHODS
            o  X'FF' NO ACCEPTABLE METHODS

    The client and server then enter a method-specific sub-negotiation.
 */

public class MessageVersion {
    private static final int VERSION_BYTE = 0;
    private static final int NMETHODS_BYTE = 1;
    private static final int METHODS_STARTBYTE = 2;
    /**
     * Minimum header size: one VER byte plus one NMETHODS byte, so 2.
     */
    private static final int LENGTH = METHODS_STARTBYTE;
    public static byte SOCKS5_VERSION = (byte) 0x05;

    private final byte ver;
    private final byte nmethods;
    private final byte[] methods;
    private byte[] rawBytes = new byte[0];

    private MessageVersion(byte ver, byte nmethods, byte[] methods, byte[] rawBytes) {
        this.ver = ver;
        this.nmethods = nmethods;
        this.methods = methods;
        this.rawBytes = rawBytes;
    }

    public static MessageVersion parseMessage(byte[] data) throws IncompleteSocksMessageException, InvalidSocksMessageException {
        if (data.length < LENGTH) {
            throw new IncompleteSocksMessageException();
        }

        byte ver = data[VERSION_BYTE];
        byte nmethods = data[NMETHODS_BYTE];
        // NMETHODS is an unsigned count but a signed Java byte, so masking maps 0xFF to 255
        // instead of -1, giving the range 0..255.
        int methodCount = nmethods & 0xFF;

        // The version is checked before the full length, so a short message with a wrong version
        // is rejected as invalid rather than waiting for more bytes.
        if (ver != SOCKS5_VERSION) {
            throw new InvalidSocksMessageException(String.format(Locale.UK, "Unsupported socks version %d, expected: %d",
                    ver, SOCKS5_VERSION));
        }
        // The whole method list must be present. For example, NMETHODS of 3 needs at least 5
        // bytes.
        if (data.length < LENGTH + methodCount) {
            throw new IncompleteSocksMessageException();
        }

        // This check only runs after the length test, which a bare 2-byte header with NMETHODS of
        // 0 passes.
        if (methodCount == 0) {
            throw new InvalidSocksMessageException("Version message should contain at least one method");
        }

        byte[] methods = new byte[methodCount];
        System.arraycopy(data, METHODS_STARTBYTE, methods, 0, methodCount);

        // Store bytes
        byte[] rawBytes = new byte[methodCount + METHODS_STARTBYTE];
        // Only this message's 2 + NMETHODS bytes are kept. With 7 bytes of data and NMETHODS of 3,
        // 5 bytes are copied and the trailing 2 are left out.
        System.arraycopy(data, VERSION_BYTE, rawBytes, 0, rawBytes.length);

        return new MessageVersion(ver, nmethods, methods, rawBytes);
    }

    public byte getVer() {
        return ver;
    }

    public byte getNmethods() {
        return nmethods;
    }

    public byte[] getMethods() {
        return methods;
    }

    /**
     * A fresh copy is returned on each call, so callers cannot change the stored bytes.
     */
    public byte[] getRawBytes() {
        return Arrays.copyOf(rawBytes, rawBytes.length);
    }
}
