package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

public class CommandData extends CommandBase {

    /**
     * Command for sending data to the other endpoint.
     * @param channel
     * @param target
     * @param dataToBeSend
     */
    public CommandData(long channel, CommandSocksTarget target, byte[] dataToBeSend) {
        // The array becomes the payload as is; its length is what getPayloadLength reports.
        super(channel, CommandCode.DATA, target, dataToBeSend);
    }

}
