package com.obsatro.mydrive.communication.peers;

import com.obsatro.mydrive.communication.wrappers.CommunicationSocket;
import com.obsatro.mydrive.communication.wrappers.FileDescriptorSocketWrapper;

import java.io.IOException;

/**
 * Peer whose socket is a FileDescriptorSocketWrapper over mFilePath. Each getConnectedSocket call
 * opens a new one.
 */
public class FileDescriptorClient extends CommunicationPeer {
    public String mFilePath;

    /**
     * Create a new peer that connects to the streamPath and reads from/writes to it.
     *
     * @param uncaughtExceptionHandler The handler for uncaught exceptions.
     * @param streamPath               The streams file path
     */
    public FileDescriptorClient(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                                 final String streamPath) {
        super(uncaughtExceptionHandler);
        mFilePath = streamPath;
    }

    /**
     * Nothing is held between connections, so there is nothing to release.
     */
    @Override
    protected void stopPeer() {

    }

    @Override
    protected CommunicationSocket getConnectedSocket() throws IOException {
        FileDescriptorSocketWrapper socket = new FileDescriptorSocketWrapper(mFilePath);
        socket.connect();

        return socket;
    }
}
