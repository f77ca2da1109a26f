package com.obsatro.mydrive.distributedsocksserver.commandservice.reader;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

/**
 * Container for the commands in its primary runtime state.
 *
 * Header (HEADER_LENGTH bytes):
 *   data length (2 bytes, unsigned short)
 *   command byte (1 byte): target in the upper 3 bits, command in the lower 5 bits
 *   channel (4 bytes)
 * The data follows immediately after the header.
 */
public class CommandRepresentation {
    /**
     * Equals DATALENGTH_BYTESIZE + COMMAND_BYTESIZE + CHANNEL_BYTESIZE, that is 2 + 1 + 4.
     */
    public static final int HEADER_LENGTH = 7;
    public static final int COMMAND_BYTESIZE = 1;
    public static final int DATALENGTH_BYTESIZE = 2;
    public static final int CHANNEL_BYTESIZE = 4;

    /**
     * 0xE0 selects the upper 3 bits (target), and 0x1F below selects the lower 5 bits (command).
     */
    public static final int BITMASK_TARGET = 224;
    public static final int BITMASK_COMMAND = 31;
    private byte command;
    private CommandSocksTarget mTarget;
    private int dataLength;
    private byte[] data;
    private long channel;


    public CommandRepresentation() {
        reset();
    }

    /**
     * Copy constructor.
     * @param orgCommandContainer original container.
     */
    public CommandRepresentation(CommandRepresentation orgCommandContainer) {
        this.dataLength = orgCommandContainer.dataLength;
        this.command = orgCommandContainer.command;
        // The data is copied, so the copy survives when the reader resets the original.
        this.data = new byte[orgCommandContainer.dataLength];
        this.mTarget = orgCommandContainer.mTarget;
        // The original's data must be non-null and hold at least dataLength bytes.
        System.arraycopy(orgCommandContainer.getData(), 0, this.data, 0, orgCommandContainer.dataLength);
        this.channel = orgCommandContainer.channel;
    }

    public void reset() {
        // -1 marks a container with no header read yet.
        dataLength = -1;
        command = -1;
        data =  null;
        channel = -1;
    }

    /**
     * @return the length of the data, or -1 after a reset.
     */
    public int getDataLength() {
        return dataLength;
    }
    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
        if ( this.data == null ) {
            //setDatalength is called again when the containter is reused. (when that happens, it's highly possible that this time no data is there).
            this.data = new byte[dataLength];
        }
    }
    public byte getCommand() {
        return command;
    }
    public void setCommand(byte command) {
        this.command = command;
    }
    public byte[] getData() {
        return data;
    }
    public void setData(byte[] data) {
        this.data = data;
    }
    public long getChannel() {
        return channel;
    }
    public void setChannel(long channel) {
        this.channel = channel;
    }

    public CommandSocksTarget getTarget() {
        return mTarget;
    }

    public void setTarget(CommandSocksTarget target) {
        this.mTarget = target;
    }
}
