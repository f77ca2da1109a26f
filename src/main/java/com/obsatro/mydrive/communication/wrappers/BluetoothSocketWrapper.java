/*
 * Adapts an Android BluetoothSocket to CommunicationSocket by passing streams and close straight
 * to it. connect() lies outside the interface, and the caller must run it before using the
 * streams.
 */
package com.obsatro.mydrive.communication.wrappers;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An RFCOMM socket to or from a Bluetooth device.
 */
public class BluetoothSocketWrapper implements CommunicationSocket {
    private final BluetoothSocket mSocket;

    public BluetoothSocketWrapper(final BluetoothSocket socket) {
        mSocket = socket;
    }

    /**
     * Blocks until the RFCOMM link is up, or throws IOException.
     */
    public void connect() throws IOException {
        mSocket.connect();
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
        mSocket.close();
    }
}
