/*
 * Wraps a SOCKS response message as the payload of a CONNECTREPLY command for a channel and
 * target.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

public class CommandConnectReply extends CommandBase {

    public CommandConnectReply(long channel, CommandSocksTarget target, byte[] socksResponseMessage) {
        super(channel, CommandCode.CONNECTREPLY, target, socksResponseMessage);
    }

}
