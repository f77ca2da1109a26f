/*
 * Turns the byte stream of a communication device into framed commands. Each received chunk goes
 * into a bounded byte queue, and a two-state parser takes a seven-byte header and then exactly the
 * announced number of data bytes. Each finished command is handed to the callback. The parser
 * state, the queue and a single reused command container persist between calls, so one command may
 * arrive split over many dataReceived calls.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.reader;

import com.google.common.base.Preconditions;
import com.google.common.collect.EvictingQueue;
import com.obsatro.commons.exceptions.ApplinkParseException;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.communication.interfaces.CommunicationDeviceException;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "BufferedCommandReader")
public class BufferedCommandReader extends EmptyCommunicationSubscription {
    private final CommunicationDevice   mCommunication;
    private final CommandReaderCallback mCallback;

    private enum ReaderState {
        EXPECT_HEADER,
        EXPECT_DATA;
    }

    private static final int NUMBER_OF_BITS_IN_BYTE = 8;
    // Room for one header plus the largest payload a 16 bit data length allows.
    private static final int BUFFER_SIZE = (int) (CommandRepresentation.HEADER_LENGTH + Math.pow(2, 2 * NUMBER_OF_BITS_IN_BYTE) - 1);
    /**
     * EXPECT_DATA means mCommand already holds a parsed header and is waiting for its data bytes.
     */
    private volatile ReaderState             mState            = ReaderState.EXPECT_HEADER;
    private final    EvictingQueue<Byte>     mReadBuffer       = EvictingQueue.create(BUFFER_SIZE);
    /**
     * A single container is reused for every command and reset after each hand-off.
     */
    private final    CommandRepresentation   mCommand          = new CommandRepresentation();


    /**
     * Create CommandReader
     * @param communication to retrieve the data from
     */
    public BufferedCommandReader(CommunicationDevice communication, CommandReaderCallback callback) {
        super();
        Preconditions.checkArgument(communication != null);
        Preconditions.checkArgument(callback != null);
        mCommunication = communication;
        mCommunication.subscribe(this);
        mCallback = callback;
    }


    /**
     * When the whole chunk fits, it is appended at once. Otherwise bytes are added one at a time,
     * and the parser runs whenever the queue is full to make room. The final interpret call then
     * parses every complete command now queued.
     */
    @Override
    public synchronized void dataReceived(byte[] readData) throws ApplinkParseException {
        if ( readData != null ) {
            if (mReadBuffer.remainingCapacity() >= readData.length) {
                for (byte data : readData) {
                    mReadBuffer.add(data);
                }
            } else {
                // Not all data will fit into buffer, so interpret data in chucks and
                // then continue with the other data to be distributed.
                for (byte data : readData) {
                    if (mReadBuffer.remainingCapacity() == 0) {
                        interpret();
                    }
                    mReadBuffer.add(data);
                }
            }
            interpret();
        }
    }

    /**
     * The loop goes on while the state changes, so a header and its data, and several queued
     * commands, are parsed in one call. It stops once a step lacks bytes. Example: a full header
     * with length 0 switches to EXPECT_DATA, and the empty data step completes at once.
     */
    private void interpret() throws ApplinkParseException {
        ReaderState prevState;
        do {
            prevState = mState;
            if ( mState == ReaderState.EXPECT_HEADER ) {
                interpretHeader();
            } else {
                interpretData();
            }
            // Repeat as long as the state changes.
        } while(mState != prevState);

    }

    private void interpretData() {
        // Waits until all announced data bytes are queued; a length of 0 completes immediately
        // with an empty array.
        if ( bufferContainsAtLeast(mCommand.getDataLength())) {
            final byte[] data = getData();
            mCommand.setData(data);
            distributeNewCommand();
            mState = ReaderState.EXPECT_HEADER;
        }
    }

    private byte[] getData() {
        final byte[] retData = new byte[mCommand.getDataLength()];
        for (int i=0; i< retData.length; ++i ) {
            retData[i] = mReadBuffer.poll();
        }
        return retData;
    }

    private void interpretHeader() throws ApplinkParseException {
        // Nothing is polled until all seven header bytes are present, so a partial header stays
        // queued for the next call.
        if (bufferContainsAtLeast(CommandRepresentation.HEADER_LENGTH)) {
            // The polling order must match the wire order: length, command byte, channel. Example:
            // 00 03 25 00 00 00 09 gives length 3, target bits 001 (PROXY), command 5 (CLOSE) and
            // channel 9.
            mCommand.setDataLength(interpretDataLength());
            byte headerByte = mReadBuffer.poll();
            mCommand.setCommand(interpretCommand(headerByte));
            mCommand.setTarget(interpretTarget(headerByte));
            mCommand.setChannel(interpretChannel());
            mState = ReaderState.EXPECT_DATA;
        }
    }

    private int interpretChannel() {
        // The four bytes are read big-endian into an int, so a first byte of 0x80 or more gives a
        // negative channel.
        int channel = (mReadBuffer.poll() & 0xff) << 24;
        channel |= (mReadBuffer.poll() & 0xff) << 16;
        channel |= (mReadBuffer.poll() & 0xff) << 8;
        channel |= (mReadBuffer.poll() & 0xff);
        return channel;
    }

    private static byte interpretCommand(byte commandByte) {
        return (byte) (commandByte & CommandRepresentation.BITMASK_COMMAND);
    }

    private CommandSocksTarget interpretTarget(byte commandByte) throws ApplinkParseException {
        // Keeps the upper three bits and shifts them down. Only 0 (SERVICE) and 1 (PROXY) are
        // accepted; any other value throws out of dataReceived.
        byte value = (byte) (commandByte & CommandRepresentation.BITMASK_TARGET);
        value = (byte) (value >> 5);

        final CommandSocksTarget target;
        if(value == 1) {
            target = CommandSocksTarget.PROXY;
        } else if(value == 0) {
            target = CommandSocksTarget.SERVICE;
        } else {
            Logger.e("Data corruption, will close mCommunication connection");
            throw new ApplinkParseException("Applink target is corrupted.");
        }
        return target;
    }

    private int interpretDataLength() {
        // Unsigned big-endian value from 0 to 65535.
        int length = (mReadBuffer.poll() & 0xff) << 8;
        length |= (int) mReadBuffer.poll() & 0xff;
        return length;
    }

    /**
     * Hand the completed command to the callback.
     */
    private void distributeNewCommand() {
        // The callback gets the shared container, which is reset right after it returns, so a
        // callback that keeps it must copy it first, for example with the CommandRepresentation
        // copy constructor.
        mCallback.received(mCommand);
        mCommand.reset();
    }

    private boolean bufferContainsAtLeast(int length) {
        return mReadBuffer.size() >= length;
    }

    @Override
    public void communicationDeviceNoLongerWorking(CommunicationDeviceException fatalException) {
        stop();
    }

    /**
     * Stop the listening of mCommunication with this mCommunication.
     */
    public void stop() {
        // Also runs when the device reports it no longer works. It informs the callback, then
        // drops any partly buffered command.
        mCommunication.unsubscribe(this);
        mCallback.commandReaderStopped();
        reset();
    }

    /**
     * Reset the reader and clear the buffer.
     */
    public synchronized void reset() {
        mState = ReaderState.EXPECT_HEADER;
        mReadBuffer.clear();
    }

}
