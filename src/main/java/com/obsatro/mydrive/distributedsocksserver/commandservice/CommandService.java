package com.obsatro.mydrive.distributedsocksserver.commandservice;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandCode;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnectReply;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandInformation;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandKeepAlive;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.commandservice.reader.BufferedCommandReader;
import com.obsatro.mydrive.distributedsocksserver.commandservice.reader.CommandReaderCallback;
import com.obsatro.mydrive.distributedsocksserver.commandservice.reader.CommandRepresentation;

import java.util.Locale;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.service.ImmediateReset;

/**
 * Implementation for the command service. Serves commands and parses commands.
 * A serialized command looks like this:
 * - First two bytes: payload length.
 * - Third byte: channel direction and the 5 bits of the command code.
 * - Next four bytes: the channel id.
 * - Remaining bytes: the payload.
 * <p>
 * The methods of this class will be executed by worker threads (i.e. threads of the thread pool).
 *
 */
@Log(tag = "CommandService")
public class CommandService extends CommandServiceBase {

    /**
     * 65535, the largest value the two-byte length field can hold.
     */
    private static final int MAX_PAYLOAD_SIZE = ((int) Math.pow(2, 16)) - 1;
    private CommunicationDevice mDevice;
    private BufferedCommandReader mReader;
    /**
     * Written by start, stop and the reader callback, and read in write(). Volatile makes each
     * change visible to whichever thread calls write next.
     */
    private volatile boolean mWriteAllowed = false;

    /**
     * Command reader callback.
     */
    private final CommandReaderCallback mReaderCallback = new CommandReaderCallback() {
        @Override
        public void received(CommandRepresentation command) {
            // Unknown command codes parse to null and are dropped after the warning, so listeners
            // never see them.
            Command parsedCommand = parseCommand(command);
            if (parsedCommand != null) {
                broadcastProcess(parsedCommand);
            }
        }

        @Override
        public void commandReaderStopped() {
            // After the reader stops, write() drops every command silently until start runs again.
            mWriteAllowed = false;
        }
    };
    private final ImmediateReset mResetter = new ImmediateReset() {
        @Override
        public void reset() {
            // Reset must happen immediately, and not be submitted to the thread
            // pool
            mReader.reset();
        }
    };

    @Override
    public void start(CommunicationDevice device) {
        this.mDevice = device;
        // start must run before write, reset or stop can use the reader and device set here.
        mReader = new BufferedCommandReader(mDevice, mReaderCallback);
        mWriteAllowed = true;
    }

    @Override
    public void write(Command cmd) {
        // The size check runs before the write flag, so an oversized payload throws
        // IllegalArgumentException even while writing is disabled.
        Preconditions.checkArgument(cmd.getPayloadLength() <= MAX_PAYLOAD_SIZE,
                String.format(Locale.UK, "Payload exceeds maximum size of %d bytes. Payload size: %d bytes.",
                        MAX_PAYLOAD_SIZE,
                        cmd.getPayloadLength()));
        // With writing disabled the command is dropped without any error.
        if (mWriteAllowed) {
            mDevice.write(serializeCommand(cmd));
        }
    }

    /**
     * Serialize a command: the 7 byte header followed by the payload.
     *
     * @param cmd the command.
     * @return the byte array.
     */
    private byte[] serializeCommand(Command cmd) {
        byte[] bHeader = serializeHeader(cmd);
        // A 10-byte payload gives a 7 + 10 = 17 byte array.
        byte[] bOut = new byte[bHeader.length + cmd.getPayloadLength()];
        System.arraycopy(bHeader, 0, bOut, 0, bHeader.length);
        // Only getPayloadLength() bytes are copied. The payload array may be longer than that
        // length but not shorter.
        System.arraycopy(cmd.getPayload(), 0, bOut, bHeader.length, cmd.getPayloadLength());
        return bOut;
    }

    /**
     * Serialize the header to a byte array.
     * First two bytes: payload length.
     * Third byte: direction and the 5 bits of the command code.
     * Last four bytes: the channel id.
     *
     * @param cmd command to serialize
     * @return an array of 7 bytes that represent the header of the command.
     */
    private byte[] serializeHeader(Command cmd) {
        byte[] bHeader = new byte[CommandRepresentation.HEADER_LENGTH];

        // bytes 0,1 = payload length (max size is 2^16 - 1)
        bHeader[0] = (byte) ((cmd.getPayloadLength() & 0xFF00) >> 8);
        // For a length of 300 (0x012C), byte 0 is 0x01 and byte 1 is 0x2C.
        bHeader[1] = (byte) (cmd.getPayloadLength() & 0xFF);

        // Bit 5 (0x20) marks the PROXY target; every other target leaves it 0. The code mask below
        // keeps codes in bits 0 to 4, so codes above 31 lose their high bits and cannot touch the
        // direction bit.
        int direction = cmd.getTarget() == CommandSocksTarget.PROXY ? 1 << 5 : 0;

        // byte 2 = direction + command code
        bHeader[2] = (byte) (direction | (cmd.getCommandCode() & 0x1F));
        // bytes 3 to 6 = channel id
        bHeader[3] = (byte) ((cmd.getChannelId() & 0xFF000000L) >> 24);
        // Big-endian: channel 0x01020304 becomes 01 02 03 04. Bits above the lowest 32 are
        // dropped.
        bHeader[4] = (byte) ((cmd.getChannelId() & 0xFF0000L) >> 16);
        bHeader[5] = (byte) ((cmd.getChannelId() & 0xFF00L) >> 8);
        bHeader[6] = (byte) (cmd.getChannelId() & 0xFFL);
        return bHeader;
    }

    /**
     * KEEPALIVE and INFORMATION take no channel, and CLOSE and KEEPALIVE take no payload. Returns
     * null for any unrecognised code.
     */
    Command parseCommand(CommandRepresentation in) {
        Command cmd;
        switch (in.getCommand()) {
            case CommandCode.KEEPALIVE:
                cmd = new CommandKeepAlive(in.getTarget());
                break;
            case CommandCode.CONNECT:
                cmd = new CommandConnect(in.getChannel(), in.getTarget(), in.getData());
                break;
            case CommandCode.CONNECTREPLY:
                cmd = new CommandConnectReply(in.getChannel(), in.getTarget(), in.getData());
                break;
            case CommandCode.DATA:
                cmd = new CommandData(in.getChannel(), in.getTarget(), in.getData());
                break;
            case CommandCode.DATAWRITTEN:
                cmd = new CommandDataWritten(in.getChannel(), in.getTarget(), in.getData());
                break;
            case CommandCode.CLOSE:
                cmd = new CommandClose(in.getChannel(), in.getTarget());
                break;
            case CommandCode.INFORMATION:
                cmd = new CommandInformation(in.getTarget(), in.getData());
                break;
            default:
                cmd = null;
                Logger.w("Unknown command " + (int) in.getCommand());
                break;
        }
        return cmd;
    }

    @Override
    public void stop() {
        // The flag is cleared first, so writes arriving during shutdown are dropped. Listeners
        // hear closed() before the reader is stopped.
        mWriteAllowed = false;
        broadcastClosed();

        if (mReader != null) {
            mReader.stop();
        }
    }

    /**
     * The returned reset calls the reader directly on the caller's thread.
     */
    public ImmediateReset getResetCallback() {
        return mResetter;
    }
}
