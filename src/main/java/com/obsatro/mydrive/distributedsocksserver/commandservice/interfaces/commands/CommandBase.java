package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;

/**
 * Everything except the payload is fixed at construction; subclasses may replace the payload
 * through setPayload.
 */
public class CommandBase implements Command {
    private final long mChannelId;
    private final byte mCommandCode;
    private final CommandSocksTarget mTarget;

    /**
     * Stored and returned without copying, so the creator and every caller of getPayload share
     * this array.
     */
    private byte[] mPayload;

    /**
     * Create base of all command.
     * @param channelId Define the channel that it relates to. Specify -1 if its no specific channel For example DATA command specified the channel.
     * @param commandCode Define the command relative to the channel.
     * @param target Actually the only possible value: SERVICE and PROXY. This determine in which "part" the command arrived.
     * @param payload Optional byte array which contains the payload defined for the specific command.
     */
    public CommandBase(long channelId, byte commandCode, CommandSocksTarget target, byte[] payload) {
        mChannelId = channelId;
        mCommandCode = commandCode;
        mTarget = target;
        mPayload = payload;
    }

    @Override
    public final long getChannelId() {
        return mChannelId;
    }
    @Override
    public final byte getCommandCode() {
        return mCommandCode;
    }
    protected void setPayload(byte[] payload) {
        mPayload = payload;
    }

    @Override
    public final CommandSocksTarget getTarget() {
        return mTarget;
    }

    @Override
    public String toString() {
        // CommandCode.toString never returns null, so unknown codes still print.
        return CommandCode.toString(mCommandCode) + " for channel " + mChannelId;
    }

    @Override
    public final int getPayloadLength() {
        // Requires a non-null payload; with a null payload this throws NullPointerException.
        return mPayload.length;
    }

    @Override
    public final byte[] getPayload() {
        return mPayload;
    }
}
