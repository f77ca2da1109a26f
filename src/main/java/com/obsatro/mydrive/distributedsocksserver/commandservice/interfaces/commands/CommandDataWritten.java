package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

public class CommandDataWritten extends CommandBase {
    /**
     * Create CommandDataWritten command, which is used to tell the incoming mCommunication the amount of bytes written on his mCommunication.
     * @param channel mChannelId
     * @param target
     * @param dataSize Amount of bytes which where written.
     */
    public CommandDataWritten(long channel, CommandSocksTarget target, int dataSize) {
        this(channel, target, convertBytesWritten(dataSize));
    }
    public CommandDataWritten(long channel, CommandSocksTarget target, byte[] dataSize) {
        super(channel, CommandCode.DATAWRITTEN, target, dataSize);

    }

    private static byte[] convertBytesWritten(final int bytesWritten) {
        // Two bytes, big endian, keeping only the low 16 bits: 300 gives {0x01, 0x2C}, 65536 gives
        // {0x00, 0x00}.
        return new byte[]{(byte) ((bytesWritten & 0xff00) >> 8), (byte) (bytesWritten & 0xff)};
    }
    /**
     * @return size of which was written.
     */
    public int getBytesWritten() {
        return getBytesWritten(getPayload());
    }

    /**
     * @return size which was in the byte[]. 0 in case anything went wrong.
     */
    public int getBytesWritten(byte[] payload) {
        int bytesWritten = 0;
        // Any payload that is null or not exactly two bytes long reads as 0.
        if(payload != null && payload.length == 2) {
            // Masking with 0xff undoes sign extension, so {0xFF, 0xFF} gives 65535.
            bytesWritten = (((int) payload[0]) & 0xff) << 8;
            bytesWritten |= (int) payload[1] & 0xff;
        }
        return bytesWritten;
    }

}
