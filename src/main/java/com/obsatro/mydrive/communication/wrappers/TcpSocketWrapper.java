/*
 * Wraps a java.net.Socket that is either handed over already connected or created later by
 * connect() from host and port; streams and close go to that socket. When the socket is an
 * SSLSocket, the wrapper can drive the TLS handshake and report the outcome to a HandShakable.
 */
package com.obsatro.mydrive.communication.wrappers;

import com.obsatro.mydrive.communication.peers.HandShakable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

/**
 * A TCP socket, either accepted by a server socket or connected to host:port by {@link #connect()}.
 */
public class TcpSocketWrapper implements CommunicationSocket {
    private final String mHost;
    private final int mPort;
    private Socket mSocket;

    /**
     * For an accepted socket mHost stays null and mPort holds the remote port.
     */
    public TcpSocketWrapper(final Socket socket) {
        mSocket = socket;
        mHost = null;
        mPort = socket.getPort();
    }

    public TcpSocketWrapper(final String host, final int port) {
        mHost = host;
        mPort = port;
    }

    /**
     * A host/port wrapper has no socket until this runs: isClosed() reports true and the stream
     * getters have nothing to read from.
     */
    public void connect() throws IOException {
        mSocket = new Socket(mHost, mPort);
    }

    public boolean isClosed() {
        return mSocket == null || mSocket.isClosed();
    }

    /**
     * Runs the TLS handshake of an accepted SSL socket; tells the outcome to {@code handShakable}.
     */
    public void startSslHandshake(final HandShakable handShakable) throws IOException {
        // The cast throws ClassCastException for a plain socket. The listener is registered before
        // startHandshake, so success is reported through it. A failed handshake instead calls
        // onFail and rethrows the IOException to the caller.
        final SSLSocket sslSocket = (SSLSocket) mSocket;
        sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(final HandshakeCompletedEvent event) {
                handShakable.onHandShakeSuccess();
            }
        });
        try {
            sslSocket.startHandshake();
        } catch (IOException e) {
            handShakable.onFail();
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // The null check lets close() run on a host/port wrapper whose connect never happened.
        if (mSocket != null) {
            mSocket.close();
        }
    }

    @Override
    public String toString() {
        return "TcpSocketWrapper[" + mSocket + "]";
    }
}
