package com.obsatro.mydrive.distributedsocksserver.commandservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandCode;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.commandservice.reader.BufferedCommandReader;
import com.obsatro.mydrive.distributedsocksserver.commandservice.reader.CommandReaderCallback;
import com.obsatro.mydrive.distributedsocksserver.commandservice.reader.CommandRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandReaderTest {

    @Test
    public void readsACommandSplitOverTwoChunks() throws Exception {
        final List<CommandRepresentation> received = new ArrayList<>();
        CommunicationDevice device = new CommunicationDevice() {
            public void open() { }
            public void disconnect() { }
            public void close() { }
            public void subscribe(CommunicationSubscription subscriber) { }
            public void unsubscribe(CommunicationSubscription subscriber) { }
            public void write(byte[] data) { }
        };
        BufferedCommandReader reader = new BufferedCommandReader(device, new CommandReaderCallback() {
            public void received(CommandRepresentation command) { received.add(new CommandRepresentation(command)); }
            public void commandReaderStopped() { }
        });
        // length 3, PROXY target (bit 5) + DATA, channel 7, then "abc"
        reader.dataReceived(new byte[] {0, 3, (byte) (0x20 | CommandCode.DATA), 0, 0});
        reader.dataReceived(new byte[] {0, 7, 'a', 'b', 'c'});

        assertEquals(1, received.size());
        assertEquals(CommandCode.DATA, received.get(0).getCommand());
        assertEquals(CommandSocksTarget.PROXY, received.get(0).getTarget());
        assertEquals(7, received.get(0).getChannel());
        assertArrayEquals("abc".getBytes(), received.get(0).getData());
    }
}
