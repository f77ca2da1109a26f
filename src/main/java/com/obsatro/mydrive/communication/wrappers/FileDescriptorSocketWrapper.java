/*
 * Opens one path twice, once for reading and once for writing, and exposes the two file streams as
 * the socket's input and output.
 */
package com.obsatro.mydrive.communication.wrappers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream device given by its path (e.g. a serial or RFCOMM device node): reads from and writes
 * to the same file.
 */
public class FileDescriptorSocketWrapper implements CommunicationSocket {
    private final String mPath;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;

    public FileDescriptorSocketWrapper(final String path) {
        mPath = path;
    }

    /**
     * Must run before the getters, which return null until then. If opening the output fails, the
     * input already opened is closed before the exception is rethrown, so a failed connect leaves
     * no stream open.
     */
    public void connect() throws IOException {
        mInputStream = new FileInputStream(mPath);
        try {
            mOutputStream = new FileOutputStream(mPath);
        } catch (IOException e) {
            mInputStream.close();
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mInputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mOutputStream;
    }

    @Override
    public void close() throws IOException {
        // The finally closes the output even when closing the input throws. The null checks let
        // close() run before connect or after a failed one.
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } finally {
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        }
    }
}
