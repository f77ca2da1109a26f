package com.obsatro.navcloud.client.security;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * An OutputStream that uses the NavCloud Frame Protocol for encrypting data and providing
 * optional MAC validation. Data is piped through this OutputStream, and internally flushed
 * as appropriate, and the wrapped stream receives encoded frames.
 * <p>
 * The data is encrypted.
 */
public class EncoderOutputStream extends OutputStream {
    /**
     * A full buffer becomes one frame, so no frame ever carries more than 8192 plaintext bytes.
     */
    private static final int BUFFER_SIZE = 8192;//8k
    private final OutputStream wrapped;
    private final FrameEncoder encoder;
    /**
     * Holds plaintext not yet encoded; count is the number of valid bytes, from 0 to buf.length.
     */
    private byte[] buf;
    private int count;

    /**
     * @param out     the wrapped OutputStream.
     * @param encoder used to encode frames for the wrapped stream.
     */
    public EncoderOutputStream(OutputStream out, FrameEncoder encoder) {
        this.buf = new byte[BUFFER_SIZE];
        this.wrapped = out;
        this.encoder = encoder;
    }

    /**
     * Writes the specified byte to this output stream. The general
     * contract for <code>write</code> is that one byte is written
     * to the output stream. The byte to be written is the eight
     * low-order bits of the argument <code>b</code>. The 24
     * high-order bits of <code>b</code> are ignored.
     *
     * @param b the <code>byte</code>.
     * @throws java.io.IOException if an I/O error occurs.
     */
    @Override
    public void write(int b) throws IOException {
        // A full buffer is encoded only when the next byte arrives. Writing exactly 8192 bytes and
        // then flushing gives one frame, not a full frame plus an empty one.
        if (count >= buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) b;
    }

    /**
     * The count > 0 guard matters because FrameEncoder rejects zero-length plaintext, so an empty
     * flush or close must not try to encode.
     */
    private void flushBuffer() throws IOException {
        if (count > 0) {
            try {
                byte[] frame = buf;
                // A partial buffer is trimmed so only written bytes are encoded. A full buffer is
                // passed without copying.
                if (count < buf.length) {
                    frame = Arrays.copyOf(buf, count);
                }
                byte[] encoded = encoder.encode(frame);
                // count is reset only after the encoded frame is written. If encoding or the write
                // throws, the buffered bytes are still held.
                wrapped.write(encoded, 0, encoded.length);

                // Reset for the next frame.
                count = 0;
            } catch (GeneralSecurityException e) {
                // OutputStream methods may only throw IOException, so cryptographic failures are
                // wrapped with the cause kept.
                throw new IOException(e);
            }

        }
    }

    /**
     * Flushes this data output stream. This forces any buffered output
     * bytes to be written out to the stream.
     * <p>
     * The <code>flush</code> method of <code>EncoderOutputStream</code>
     * will forcibly flush an incomplete frame to the wrapped stream, ensuring all entered
     * data is sent.
     *
     * @throws java.io.IOException if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        flushBuffer();

        // Now that the buffer is encoded, we can flush the stream.
        wrapped.flush();
    }

    /**
     * Closes the underlying stream. Note that this also flushes remaining data to the stream.
     */
    @Override
    public void close() throws IOException {
        // Order matters: pending bytes must be encoded and written before the wrapped stream
        // closes, or the last partial frame is lost.
        flush();
        wrapped.close();
        super.close();
    }
}
