package com.obsatro.mydrive.communication.wrappers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connected byte stream to the remote peer, whatever carries it (TCP, RFCOMM, a file).
 */
public interface CommunicationSocket {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
