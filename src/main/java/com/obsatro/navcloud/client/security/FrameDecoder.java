package com.obsatro.navcloud.client.security;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.obsatro.navcloud.client.security.FrameCryptoSupport.CIPHER_TRANSFORMATION_USED_IN_DECODING;
import static com.obsatro.navcloud.client.security.FrameCryptoSupport.HEADER_SIZE;
import static com.obsatro.navcloud.client.security.FrameCryptoSupport.MAC_TRAILER_LENGTH;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal use class responsible for undertaking the decoding of frames into arrays of bytes
 * that can be used with InputStreams.
 */
@ParametersAreNonnullByDefault
public class FrameDecoder {
    private static final Logger LOGGER = LoggerFactory.getLogger(FrameDecoder.class);

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private final SecretKey macKey;
    private final SecretKey encryptionKey;

    /**
     * Stateful: it advances only after a frame decodes fully, so an instance must follow one
     * stream in order and should not be shared between threads.
     */
    private int expectedSequenceNumber = 0;

    FrameDecoder(SecretKey encryptionKey, SecretKey macKey) {
        this.macKey = macKey;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Decodes a single frame.
     * <p>
     * The frame must carry a MAC trailer and the expected sequence number.
     *
     * @param frame The frame to decode.
     * @return The decoded plaintext.
     * @throws NavCloudFrameEncodingException
     *                                  if frame could not be decoded successfully.
     */

    public byte[] decodeFrame(byte[] frame) throws NavCloudFrameEncodingException {
        // The public single-frame entry point always requires a MAC trailer.
        return decodeFrame(frame, true);
    }


    /**
     * Caller must have checked frame.length >= HEADER_SIZE; otherwise arraycopy throws.
     */
    private static byte[] getHeader(byte[] frame) {
        byte[] header = new byte[HEADER_SIZE];
        System.arraycopy(frame, 0, header, 0, HEADER_SIZE);
        return header;
    }

    @Nullable
    private static byte[] getHeader(ByteBuffer buf) {
        byte[] header;
        // With fewer than 8 bytes left this returns null and leaves the position alone. Otherwise
        // it advances the position by 8.
        if (HEADER_SIZE <= buf.remaining()) {
            header = new byte[HEADER_SIZE];
            buf.get(header);
        } else {
            header = null;
        }
        return header;
    }

    private static int getSequenceNumber(byte[] header) {
        // Big-endian 16-bit value from bytes 0 and 1. Masking stops sign extension, so 0x01, 0xFF
        // gives 511, not a negative number.
        return (header[0] << 8) & 0xff00 | header[1] & 0xff;
    }

    private static boolean isMacTrailerPresent(byte[] header) {
        // Only bit 0 of byte 2 is the MAC flag; the other bits and byte 3 are ignored.
        return (header[2] & 0x01) != 0;
    }

    private static int getCipherSegmentLength(byte[] header) {
        // Big-endian length from bytes 4 to 7, with the top bit forced to 0, so the result is
        // never negative. For example, 00 00 01 20 gives 288.
        return header[4] << 24 & 0x7f000000
                | header[5] << 16 & 0x00ff0000
                | header[6] << 8 & 0x0000ff00
                | header[7] & 0xFF;
    }

    private static byte[] getCipherSegment(byte[] header, byte[] frame) {
        int segmentLength = getCipherSegmentLength(header);

        // The frame must be exactly header, then segment, then an optional 32-byte trailer. Extra
        // or missing bytes are both rejected.
        checkArgument(
                (frame.length) == (HEADER_SIZE + segmentLength) + (isMacTrailerPresent(header) ? MAC_TRAILER_LENGTH : 0),
                "Cipher segment does not have expected length"
        );

        byte[] payload = new byte[segmentLength];
        System.arraycopy(frame, HEADER_SIZE, payload, 0, segmentLength);
        return payload;
    }

    private static byte[] getMacTrailer(byte[] frame) {
        checkArgument(frame.length >= MAC_TRAILER_LENGTH, "Mac trailer is not provided properly");
        byte[] trailer = new byte[MAC_TRAILER_LENGTH];
        System.arraycopy(frame, (frame.length - MAC_TRAILER_LENGTH), trailer, 0, MAC_TRAILER_LENGTH);
        return trailer;
    }

    private boolean validateMac(byte[] header, byte[] cipherSegment, byte[] macTrailer) {

        boolean valid = true;

        // The MAC covers the header followed by the cipher segment, the same range the encoder
        // signs.
        byte[] dataForMac = new byte[header.length + cipherSegment.length];
        System.arraycopy(header, 0, dataForMac, 0, header.length);
        System.arraycopy(cipherSegment, 0, dataForMac, header.length, cipherSegment.length);

        MacCalculator macCalculator = new MacCalculator(macKey, new Date());

        byte[] calculatedMac = macCalculator.calculateMac(dataForMac);

        //check for correctness of length
        checkArgument(
                macTrailer.length == calculatedMac.length,
                "MAC trailer length incorrect; expected %d but was %d.", calculatedMac.length, macTrailer.length);

        //check for correctness of content
        int counter = 0;
        // Every byte is compared, with no early exit. The MAC is valid only if all of them match.
        for (int i = 0; i < calculatedMac.length; i++) {
            if (macTrailer[i] == calculatedMac[i]) {
                counter++;
            }
        }

        if (counter != calculatedMac.length)
            valid = false;

        return valid;
    }

    private byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION_USED_IN_DECODING);
        int blockSize = cipher.getBlockSize();

        // The first block is the IV, so the segment needs at least one byte beyond it. With AES, a
        // 16-byte segment is refused.
        checkArgument(data.length > blockSize, "Too short cipher segment to decode.");

        int cipherTextLength = data.length - blockSize;

        byte[] result;

        // Mirrors the encoder's single-block layout. A 20-byte segment has 4 bytes after the first
        // block, so the whole segment is decrypted under a zero IV and the leading block of output
        // is dropped, leaving 4 bytes.
        if (cipherTextLength <= blockSize) {
            // Special case the case where there is only one empty or
            // partial block.
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(new byte[blockSize]));

            byte[] resultWithIvPrepended = cipher.doFinal(data);

            int resultLength = resultWithIvPrepended.length - blockSize;
            result = new byte[resultLength];
            // Trim off the prepended IV data.
            System.arraycopy(resultWithIvPrepended, blockSize, result, 0, resultLength);
        } else {
            // Longer segments, for example 36 bytes, use the first 16 bytes as the IV and decrypt
            // the remaining 20.
            byte[] iv = new byte[blockSize];
            System.arraycopy(data, 0, iv, 0, blockSize);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));

            byte[] ciphertext = new byte[cipherTextLength];
            System.arraycopy(data, blockSize, ciphertext, 0, cipherTextLength);

            result = cipher.doFinal(ciphertext);
        }

        return result;
    }

    /**
     * Decodes a sequence of frames.
     * <p>
     * If a frame fails to decode, an exception will be thrown.
     *
     * @param buffer The {@link ByteBuffer} containing the encoded frames.
     *               The target {@link ByteBuffer}'s position will be were the last successfully decoded
     *               frame ended.
     * @return An array containing the plaintext of the successfully decoded frames.
     * @throws NavCloudFrameEncodingException if any of the frames fail to decode or were improperly formatted.
     */
    public byte[] decodeFrames(ByteBuffer buffer) throws NavCloudFrameEncodingException {
        checkNotNull(buffer);
        List<byte[]> segments = new ArrayList<>();
        int size = 0;
        // Stops at the first incomplete frame. Its bytes stay in the buffer for a later call once
        // more data arrives.
        while (true) {
            byte[] segment = decodeFrame(buffer);
            if (segment != null) {
                segments.add(segment);
                size += segment.length;
            } else {
                break;
            }
        }
        byte[] plainText;
        // Returns the shared empty array when no complete frame was present.
        if (size > 0) {
            plainText = new byte[size];
            int index = 0;
            for (byte[] fragment : segments) {
                System.arraycopy(fragment, 0, plainText, index, fragment.length);
                index += fragment.length;
            }
        } else {
            plainText = EMPTY_BYTE_ARRAY;
        }
        return plainText;
    }

    /**
     * Decodes a single frame from the target buffer, but first leaves buffer-position marked.
     * <p>
     * If the frame is found to be incomplete the entire frame will not be consumed, and the
     * buffer position will be reset. If a runtime error occurs the buffer position will be reset
     * before it is rethrown.
     *
     * @param buffer The {@link ByteBuffer} to decode.
     * @return The decoded plaintext, or {@code null} if the frame is incomplete. In the latter case, the position
     * of the buffer will be unaffected.
     * @throws NavCloudFrameEncodingException if the frame could not be decoded.
     */
    @Nullable
    private byte[] decodeFrame(ByteBuffer buffer) throws NavCloudFrameEncodingException {
        // Marks the frame start. Every path that does not consume a full frame resets to this
        // mark.
        buffer.mark();
        try {
            byte[] header = getHeader(buffer);
            byte[] cipherSegment = null;
            if (header != null) {
                // Length after the 8 header bytes: the segment plus 32 more bytes when the MAC
                // flag is set.
                int payloadLength = getCipherSegmentLength(header) + (isMacTrailerPresent(header) ? MAC_TRAILER_LENGTH : 0);
                if (payloadLength <= buffer.remaining()) {
                    byte[] frame = new byte[HEADER_SIZE + payloadLength];

                    //consume remaining frame in full
                    buffer.reset();
                    // Reset first so the copied frame includes the header, which the MAC and
                    // length checks need.
                    buffer.get(frame);

                    // Frames read from a stream always require a MAC.
                    cipherSegment = decodeFrame(frame, true);
                } else {
                    //frame is incomplete
                    buffer.reset();
                }
            } else {
                // Fewer than 8 bytes available, so not even the header can be read yet.
                buffer.reset();
            }

            return cipherSegment;
        } catch (RuntimeException e) {
            //ensure we always leave the buffer's position unaffected if something fails
            buffer.reset();
            throw e;
        }
    }

    /**
     * Decodes the supplied frame. If {@code requireMac} is {@code true}, the frame must have
     * a valid MAC trailer; if {@code false}, the MAC trailer is not checked and the frame must
     * be the first in the sequence.
     *
     * @param frame        The frame containing the header and ciphertext which may, or may not,
     *                     contain a MAC trailer.
     * @param requireMac   If {@code true} a frame with an appended MAC is supplied.
     * @return The decoded plaintext.
     * @throws NavCloudFrameEncodingException if the frame provided is invalid.
     */
    byte[] decodeFrame(byte[] frame, boolean requireMac) throws NavCloudFrameEncodingException {
        // This check is outside the try, so it throws IllegalArgumentException rather than
        // NavCloudFrameEncodingException. A frame without a MAC is allowed only as frame 0.
        checkArgument(requireMac || expectedSequenceNumber == 0, "Multi-frame sequences require MAC trailers.");
        try {
            checkArgument(frame.length >= HEADER_SIZE, "Frame does not have sufficient bytes.");

            //validate header
            byte[] header = getHeader(frame);

            int seqNo = getSequenceNumber(header);

            // Frames must arrive in order, starting from 0, with no gaps or repeats.
            checkArgument(expectedSequenceNumber == seqNo, "Incorrect frame sequence number");

            boolean macTrailer = isMacTrailerPresent(header);

            //if we're the client, we should always have macs enabled
            checkArgument(!requireMac || macTrailer, "In client, all received frames should have a MAC trailer.");

            // The length is checked here, before the MAC, so the trailer offset taken next is the
            // one the header implies.
            byte[] cipherSegment = getCipherSegment(header, frame);

            //validate trailer & MAC
            if (requireMac) {
                byte[] macReceived = getMacTrailer(frame);
                boolean macValid = validateMac(header, cipherSegment, macReceived);
                if (!macValid) {
                    throw new IllegalArgumentException("MAC validation failed.");
                }
            }

            // Decryption happens only after the MAC passes, or when the MAC is not required.
            byte[] result = decrypt(cipherSegment);

            // Reached only on success. A rejected frame leaves the expected number unchanged.
            expectedSequenceNumber++;

            return result;
        } catch (Exception e) {
            // All failures, including runtime check failures, become a
            // NavCloudFrameEncodingException with no cause. The detail appears only in the debug
            // log.
            LOGGER.debug("Error decoding frame.", e);
            throw new NavCloudFrameEncodingException();
        }
    }
}
