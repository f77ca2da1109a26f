package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

public class CommandConnect extends CommandBase {
    /**
     * Connect command which request  the other part to create a connection to the specified target
     * @param channel
     * @param target
     * @param socksRequestMessage
     */
    public CommandConnect(long channel, CommandSocksTarget target, byte[] socksRequestMessage) {
        // The payload is the raw SOCKS request message, stored as given.
        super(channel, CommandCode.CONNECT, target, socksRequestMessage);
    }


    public CommandConnect(CommandConnect toClone) {
        // The copy shares the source's payload array; the bytes are not duplicated.
        this(toClone.getChannelId(), toClone.getTarget(), toClone.getPayload());
    }


}
