/*
 * Checks CommandService's framing by writing commands through an in-memory CommunicationDevice and
 * feeding the written bytes back as received data. setUp registers a listener that collects each
 * parsed Command and starts the service on a device that keeps the subscriber and stores each
 * write. Reading must wait for a whole frame when data arrives in chunks. Malformed input and
 * payloads whose length needs more than 16 bits must be refused.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsatro.commons.exceptions.ApplinkParseException;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The applink command framing: what the command service writes, its reader gives back, whatever the chunking. */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {
    private final List<Command> mReceived = new ArrayList<>();
    private final List<byte[]> mWritten = new ArrayList<>();
    /**
     * Set when start subscribes to the device; tests push received bytes through it.
     */
    private CommunicationDevice.CommunicationSubscription mSubscriber;
    private final CommandService mService = new CommandService();

    @Before
    public void setUp() {
        mService.addListener(new EventDrivenCommandService.EventDrivenCommandServiceListener() {
            public void process(Command command) { mReceived.add(command); }
            public void closed() { }
        });
        mService.start(new CommunicationDevice() {
            public void open() { }
            public void disconnect() { }
            public void close() { }
            public void subscribe(CommunicationSubscription subscriber) { mSubscriber = subscriber; }
            public void unsubscribe(CommunicationSubscription subscriber) { }
            public void write(byte[] data) { mWritten.add(data); }
        });
    }

    @Test
    public void writtenCommandsAreReadBackSplitOrJoined() throws Exception {
        mService.write(new CommandConnect(0x01020304L, CommandSocksTarget.PROXY, "host".getBytes()));
        mService.write(new CommandData(7, CommandSocksTarget.SERVICE, new byte[300]));
        byte[] first = mWritten.get(0);
        // The frame starts with the payload length in two bytes (0, 4 for "host"), then one byte,
        // then the four channel id bytes, then the payload.
        assertArrayEquals(new byte[] {0, 4, 0x21, 1, 2, 3, 4, 'h', 'o', 's', 't'}, first);

        // the first command in two chunks, the second glued to nothing else
        mSubscriber.dataReceived(Arrays.copyOfRange(first, 0, 5));
        assertTrue(mReceived.isEmpty());
        mSubscriber.dataReceived(Arrays.copyOfRange(first, 5, first.length));
        mSubscriber.dataReceived(mWritten.get(1));

        assertEquals(2, mReceived.size());
        Command connect = mReceived.get(0);
        assertTrue(connect instanceof CommandConnect);
        assertEquals(0x01020304L, connect.getChannelId());
        assertEquals(CommandSocksTarget.PROXY, connect.getTarget());
        assertArrayEquals("host".getBytes(), connect.getPayload());
        assertTrue(mReceived.get(1) instanceof CommandData);
        // A 300-byte payload, whose length takes both length bytes, is read back whole.
        assertEquals(300, mReceived.get(1).getPayloadLength());
        assertEquals(CommandSocksTarget.SERVICE, mReceived.get(1).getTarget());
    }

    @Test(expected = ApplinkParseException.class)
    public void aCorruptTargetIsRefused() throws Exception {
        // The third byte is not a value the reader accepts, so parsing throws
        // ApplinkParseException.
        mSubscriber.dataReceived(new byte[] {0, 0, (byte) 0x40, 0, 0, 0, 1});
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPayloadOverSixteenBitsIsRefused() {
        // 65536 is one more than the largest length two bytes can hold, so the write is refused.
        mService.write(new CommandData(1, CommandSocksTarget.SERVICE, new byte[65536]));
    }
}
