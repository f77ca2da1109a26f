/*
 * Connects an IDXManager to a HeadUnitIdx over loopback TCP. The accept method opens a listening
 * port, lets the car connect, and starts a daemon thread that feeds each chunk read from the
 * socket into the IDX JSON stream. Messages the manager produces go back through the constructor's
 * listener to the same socket.
 */
package com.obsatro.idxlibrary;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import standin.headunit.HeadUnitIdx;

/**
 * An IDXManager on the phone's end of a TCP link to the head unit stand-in, bytes pumped as IdxServiceImpl pumps
 * them (direct buffer into IDXJSONStream.write, IIDXJSONStreamListener output to the socket).
 */
public class IdxTcpLink implements Closeable {

    public final IDXManager idx;
    /**
     * This one-element array is shared with the listener and used as the lock. It stays null until
     * accept, so any message produced earlier hits the caught NullPointerException and is only
     * logged.
     */
    private final OutputStream[] mOut = new OutputStream[1];
    private Socket mSocket;

    public IdxTcpLink(String ndsRoot, String metaDataFolder, String updatesFolder) {
        idx = new IDXManager(new IIDXJSONStreamListener() {
            @Override
            public void onJSONMessageReady(byte[] data) {
                try {
                    synchronized (mOut) {
                        mOut[0].write(data);
                    }
                } catch (IOException | NullPointerException e) {
                    System.err.println("IDX link: " + e);
                }
            }
        }, ndsRoot, metaDataFolder, updatesFolder);
    }

    /** Lets the car connect, then pumps its bytes into the IDX JSON stream. */
    public void accept(HeadUnitIdx car) throws IOException {
        // Port 0 takes any free port on the loopback address. The server socket closes when this
        // block ends, which leaves the accepted connection open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            car.connect("127.0.0.1", server.getLocalPort());
            mSocket = server.accept();
        }
        synchronized (mOut) {
            mOut[0] = mSocket.getOutputStream();
        }
        final InputStream in = mSocket.getInputStream();
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1000];
                try {
                    // The loop ends when read returns -1 at end of stream. Closing the socket in
                    // close() ends it through the caught IOException.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        // Each chunk is copied into its own direct buffer of exactly n bytes.
                        ByteBuffer direct = ByteBuffer.allocateDirect(n);
                        direct.put(buf, 0, n);
                        idx.getIDXJSONStreamInterface().write(direct, n);
                    }
                } catch (IOException ignored) {
                    // link closed
                }
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    @Override
    public void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
        }
        idx.close();
    }
}
