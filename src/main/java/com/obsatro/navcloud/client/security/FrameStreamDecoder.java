package com.obsatro.navcloud.client.security;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a high-level wrapper for {@link FrameDecoder}, providing streaming decoding of encoded
 * frames. Data is automatically buffered until there is sufficient available to decode the encoded
 * frames and pass it back as a byte array.
 */
@ParametersAreNonnullByDefault
public final class FrameStreamDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(FrameStreamDecoder.class);

    /** Default buffer size. */
    private static final int DEFAULT_CAPACITY = 256;

    /** Actual frame decoding component. */
    private final FrameDecoder decoder;

    /** Byte buffer. */
    private byte[] buffer;

    /** Cached byte buffer instance. */
    private transient ByteBuffer cachedByteBuffer;

    /** Position in the buffer that can be read next. Updated by the decodeFrames() method. */
    private int readPos;

    /** Position in the buffer for the next write operation. Updated by the put() method. */
    private int writePos;

    /**
     * Constructs a new FrameStreamDecoder, using the specified inner {@link FrameDecoder}.
     */
    public FrameStreamDecoder(final FrameDecoder decoder) {
        this(decoder, DEFAULT_CAPACITY);
    }

    /**
     * Constructs a new FrameStreamDecoder, using the specified inner {@link FrameDecoder}.
     * @param decoder The decoder to use.
     * @param bufferCapacity The initial buffer capacity.
     */
    public FrameStreamDecoder(final FrameDecoder decoder, final int bufferCapacity) {
        Preconditions.checkArgument(bufferCapacity > 0);
        this.decoder = Preconditions.checkNotNull(decoder);
        LOGGER.debug("Initial frame buffer size is {} bytes.", bufferCapacity);
        setBuffer(new byte[bufferCapacity]);
    }

    /**
     * Keeps the wrapping ByteBuffer in step with the array. Every replacement of buffer must go
     * through here, or decodeFrames would keep reading the old array.
     */
    private void setBuffer(final byte[] replacementBuffer) {
        this.buffer = replacementBuffer;
        this.cachedByteBuffer = ByteBuffer.wrap(replacementBuffer);
    }

    /**
     * Adds undecoded frame byte data to this decoder. The availability of decoded bytes may
     * lag behind the input; a single input call may result in zero output bytes.
     *
     * @param source The source byte array containing frame encoded bytes.
     * @param sourceOffset Offset into source at which to read.
     * @param inputSize Number of bytes available in source for reading.
     *
     * @return The currently decoded frames.
     *
     * @throws NavCloudFrameEncodingException When the received
     * encoded data is invalid in some way.
     */
    public ImmutableList<byte[]> put(final byte[] source, final int sourceOffset,
                                     final int inputSize) throws NavCloudFrameEncodingException {
        Preconditions.checkNotNull(source);
        Preconditions.checkArgument(sourceOffset >= 0);
        Preconditions.checkArgument(sourceOffset + inputSize <= source.length);
        final ImmutableList.Builder<byte[]> builder = ImmutableList.builder();
        LOGGER.debug("Received {} frame bytes to decode.", inputSize);
        put(builder, source, sourceOffset, inputSize);
        return builder.build();
    }

    /**
     * Copies as much input as fits, then decodes whatever frames are now complete, then frees or
     * grows space for the rest. Example: with capacity 256, writePos 200 and 100 input bytes, 56
     * are copied and decoded. The 44 still pending trigger compaction or growth before the next
     * pass.
     */
    private void put(final ImmutableList.Builder<byte[]> builder, final byte[] source,
                     final int sourceOffset, final int inputSize) throws NavCloudFrameEncodingException {
        int offset = sourceOffset;
        int remaining = inputSize;
        while (remaining > 0) {
            int canWrite = buffer.length - writePos;
            if (remaining <= canWrite) {
                canWrite = remaining;
            }
            // canWrite is zero when the buffer is full. Decoding still runs so that consumed bytes
            // can be released by compaction.
            if (canWrite > 0) {
                LOGGER.debug("Appending {} frame bytes to buffer.", canWrite);
                System.arraycopy(source, offset, buffer, writePos, canWrite);
                writePos += canWrite;
            }
            final byte[] decodedFrames = decodeFrames();
            if (decodedFrames.length > 0) {
                builder.add(decodedFrames);
            }
            final int pendingWriteSize = remaining - canWrite;
            if (pendingWriteSize > 0) {
                LOGGER.debug("Pending data to buffer: {} bytes", pendingWriteSize);
                compactOrExpandBuffer(pendingWriteSize);
            }
            offset += canWrite;
            remaining = pendingWriteSize;
        }
    }

    /**
     * Keeps 0 <= readPos <= writePos <= buffer.length. The decoder sees only bytes [readPos,
     * writePos) and leaves the position after what it consumed, which becomes the new readPos.
     * Unconsumed bytes of a partial frame stay for the next call.
     */
    private byte[] decodeFrames() throws NavCloudFrameEncodingException {
        ((Buffer) cachedByteBuffer).limit(writePos).position(readPos);
        final byte[] decoded = decoder.decodeFrames(cachedByteBuffer);
        final int start = readPos;
        readPos = cachedByteBuffer.position();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Decoded {} frame bytes to {} bytes of data.", readPos - start, decoded.length);
        }
        return decoded;
    }

    /**
     * Compaction is tried first: consumed bytes are dropped by shifting the unread ones to index
     * 0. The array grows only when nothing was consumed. If compaction frees less than is pending,
     * the put loop simply comes back here on a later pass.
     */
    private void compactOrExpandBuffer(final int pendingWriteSize) {
        if (readPos > 0) {
            LOGGER.debug("Compacting buffer; shifting up {} positions.", readPos);
            writePos -= readPos;
            System.arraycopy(buffer, readPos, buffer, 0, writePos);
            readPos = 0;
        } else {
            final int newSize = calculateNewBufferSize(buffer.length, pendingWriteSize);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Expanding buffer: {} -> {}", buffer.length, newSize);
            }
            final byte[] newBuffer = new byte[newSize];
            // readPos is 0 here, so every unread byte keeps its index in the larger array.
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            setBuffer(newBuffer);
        }
    }

    /**
     * Doubles the current size until it covers current plus requested. Example: 256 with 44
     * requested gives 512, and 256 with 600 requested gives 1024.
     */
    private static int calculateNewBufferSize(final int currentSize, final int requestedExtension) {
        final int minSize = currentSize + requestedExtension;
        // Double the size until it is large enough.
        int newBufferSize = currentSize;
        while (newBufferSize < minSize) {
            newBufferSize *= 2;
        }
        return newBufferSize;
    }

}
