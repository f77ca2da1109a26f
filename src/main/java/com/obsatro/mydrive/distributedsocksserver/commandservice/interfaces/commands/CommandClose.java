package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

public class CommandClose extends CommandBase {
    /**
     * Create a close command
     * @param channel
     * @param target
     */
    public CommandClose(long channel, CommandSocksTarget target) {
        // A close carries no payload, so getPayloadLength is zero.
        super(channel, CommandCode.CLOSE, target, new byte[0]);
    }
}
