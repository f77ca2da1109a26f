/*
 * Builds and reads the INFORMATION command, which is tied to no channel (id -1) and carries one of
 * two payloads told apart by the first byte. A protocol version is stored as type id, major and
 * minor. A device id is stored as type id, a length byte and the id's bytes. The constructors
 * write these layouts and the getters parse them back. The version and device-id getters throw a
 * RuntimeException when the type byte is of the other kind, and return 0 or null when the payload
 * is too short.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import java.util.Arrays;

import nl.sylevia.commons.logging.Logger;

/**
 * This command should be send on start of mCommunication with the actual link (AppLink).
 *
 */
public class CommandInformation extends CommandBase {
    private static final int MAX_DEVICE_ID_SIZE = 64;
    private static final byte CURRENT_MAJOR_VERSION = 1;
    private static final byte CURRENT_MINOR_VERSION = 1;
    private static final long CHANNEL_ID = -1;


    public CommandInformation(CommandSocksTarget target, byte[] payload) {
        super(CHANNEL_ID, CommandCode.INFORMATION, target, payload);
    }

    /**
     * Send a small message with the current version which this client supports.
     * @param target
     */
    public CommandInformation(CommandSocksTarget target) {
        // The payload here is the 3 bytes {0, 1, 1}: the protocol version type id, then major 1
        // and minor 1.
        super(CHANNEL_ID, CommandCode.INFORMATION, target, createPayloadForVersion(CURRENT_MAJOR_VERSION, CURRENT_MINOR_VERSION));
    }

    /**
     * Send deviceId information in this command packet. A deviceId longer than MAX_DEVICE_ID_SIZE bytes
     * is shortened to its last MAX_DEVICE_ID_SIZE bytes.
     * @param target
     * @param deviceId
     */
    public CommandInformation(CommandSocksTarget target, String deviceId) {
        super(CHANNEL_ID, CommandCode.INFORMATION, target, createPayloadForDeviceID(deviceId));
    }

    private static byte[] createPayloadForVersion(byte majorVersion, byte minorVersion) {
        final InfoType infoType = InfoType.EProtocolVersion;
        return new byte[] { infoType.getId(), majorVersion, minorVersion };
    }

    private static byte[] createPayloadForDeviceID(String deviceId) {
        final InfoType infoType = InfoType.EDeviceID;
        // Encoded with the platform default charset, so the byte count can be larger than the
        // character count.
        byte[] bytes = deviceId.getBytes();
        if(bytes.length > MAX_DEVICE_ID_SIZE) {
            Logger.e("Too long applink deviceId.");
            // Example: a 70-byte id keeps bytes 6 to 69, which leaves exactly 64.
            bytes = Arrays.copyOfRange(bytes, bytes.length - MAX_DEVICE_ID_SIZE, bytes.length);
        }
        byte payload[] = new byte[2 + bytes.length];
        payload[0] = infoType.getId();
        // After truncation this is at most 64, so it fits in one byte, and getDeviceId reads it
        // back unsigned.
        payload[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, payload, 2, bytes.length);
        return payload;
    }

    /**
     * @return the type of information which is set in this command.
     */
    public InfoType getInfoType() {
        InfoType infoType = InfoType.EUnknown;
        final byte[] payload = this.getPayload();
        // A null payload or one shorter than 2 bytes gives EUnknown without logging. The id check
        // below accepts only -1, 0 and 1; for example id 1 maps to index 2, EDeviceID.
        if (!((payload == null) || (payload.length < 2))) {
            if (payload.length > 0) {
                // Ids start at -1, so the enum index is id + 1.
                if (payload[0] < -1 || payload[0] + 1 >= InfoType.values().length) {
                    Logger.e("Malformed payload for Information command (AppLink)");
                } else {
                    infoType = InfoType.values()[payload[0] + 1];
                }
            } else {
                Logger.e("No payload found for Information command (AppLink)");
            }
        }
        return infoType;
    }

    /**
     * @return update version information when InfoType does is ProtocolVersion
     */
    public byte getMajorVersion() {
        byte majorVersion = 0;
        final byte[] payload = this.getPayload();
        // All three version bytes are needed; a shorter or null payload returns 0 without checking
        // the type, so 0 does not prove a version was sent.
        if (!((payload == null) || (payload.length < 3))) {
            if (payload[0] != InfoType.EProtocolVersion.getId()) {
                throw new RuntimeException("CommandInformation is not of Version type (AppLink)");
            }
            majorVersion = payload[1];
        }
        return majorVersion;
    }

    /**
     * @see #getMajorVersion()
     */
    public byte getMinorVersion() {
        byte minorVersion = 0;
        final byte[] payload = this.getPayload();
        // Same checks as getMajorVersion; the minor version is the third byte.
        if (!((payload == null) || (payload.length < 3))) {
            if (payload[0] != InfoType.EProtocolVersion.getId()) {
                throw new RuntimeException("CommandInformation is not of Version type (AppLink)");
            }
            minorVersion = payload[2];
        }
        return minorVersion;
    }

    /**
     * @return The deviceID for the device when InfoType is DeviceID
     */
    public String getDeviceId() {
        String deviceId = null;
        final byte[] payload = this.getPayload();
        if (!((payload == null) || (payload.length < 2))) {
            if (payload[0] != InfoType.EDeviceID.getId()) {
                throw new RuntimeException("CommandInformation is not of DeviceID type (AppLink)");
            }
            // Masked so the length is read unsigned, from 0 to 255.
            final int stringLength = payload[1] & 0xff;
            // True when the length byte claims more bytes than follow it; the result then stays
            // null, as for a short payload. Bytes beyond the stated length are ignored.
            if (stringLength > payload.length - 2) {
                Logger.e("Malformed payload for Information command (AppLink)");
            } else {
                byte parsed[] = Arrays.copyOfRange(payload, 2, stringLength + 2);
                // Decoded with the platform default charset, matching the encoding in
                // createPayloadForDeviceID.
                deviceId = new String(parsed);
            }
        }
        return deviceId;
    }

    /**
     * Constant order must follow the ids from -1 upward, because getInfoType indexes values() with
     * id + 1.
     */
    public enum InfoType {
        EUnknown(-1), EProtocolVersion(0), EDeviceID(1);

        private final byte id;

        InfoType(int id) {
            this.id = (byte) id;
        }

        public byte getId() {
            return id;
        }

    }
}
