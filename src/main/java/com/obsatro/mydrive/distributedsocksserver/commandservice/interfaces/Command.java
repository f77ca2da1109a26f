package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

/**
 * Generic representation of a command.
 *
 */
public interface Command {
    /**
     * A Command can have a "channelId" where it's related to.
     */
    long getChannelId();
    byte getCommandCode();
    int getPayloadLength();
    CommandSocksTarget getTarget();
    byte[] getPayload();
}
