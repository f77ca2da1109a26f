/*
 * Builds a KEEPALIVE command with an empty payload that belongs to no channel (id -1).
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

public class CommandKeepAlive extends CommandBase {
    private static final long CHANNEL_ID = -1;

    public CommandKeepAlive(CommandSocksTarget target) {
        super(CHANNEL_ID , CommandCode.KEEPALIVE, target, new byte[0]);
    }
}
