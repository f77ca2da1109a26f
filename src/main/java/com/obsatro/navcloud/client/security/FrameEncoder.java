package com.obsatro.navcloud.client.security;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.obsatro.navcloud.client.security.FrameCryptoSupport.CIPHER_TRANSFORMATION_USED_IN_ENCODING;
import static com.obsatro.navcloud.client.security.FrameCryptoSupport.HEADER_SIZE;
import static com.obsatro.navcloud.client.security.FrameCryptoSupport.KEY_LENGTH_BYTES;
import static com.obsatro.navcloud.client.security.FrameCryptoSupport.MAC_ALGORITHM;

import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Internal use class responsible for undertaking the encoding of messages into frames.
 */
public class FrameEncoder {
    private final SecretKey encryptionKey;
    @Nullable
    private final SecretKey macKey;

    /**
     * The next sequence number, starting at 0. The header keeps only its low 16 bits.
     */
    private int frameSequence;

    FrameEncoder(SecretKey encryptionKey, @Nullable SecretKey macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    /**
     * A new Mac instance for every frame. A null return means frames carry no trailer.
     */
    private Mac getMac() throws GeneralSecurityException {
        Mac mac;
        if (macKey != null) {
            mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(macKey);
        } else {
            mac = null;
        }
        return mac;
    }


    /**
     * Encodes message into a self-contained single-frame.
     * <p>
     * No version of this method exists for an incomplete frame, the caller should be
     * internally reassembling all the data before calling this.
     *
     * @param data the JSON or blob data to encode. Must not be {@code null}.
     * @return the encoded message in frame protocol form.
     * @throws NullPointerException if data is {@code null}.
     */
    public byte[] encode(byte[] data) throws GeneralSecurityException {
        checkNotNull(data);

        // A fresh random IV is used for every frame.
        return encode(data, IvInitializer.RANDOM_IV_INITIALIZER);
    }

    /**
     * Encodes message into a self-contained single-frame.
     * <p>
     * No version of this method exists for an incomplete frame, the caller should be
     * internally reassembling all the data before calling this.
     *
     * @param data                     the JSON or blob data to encode. Must not be {@code null}.
     * @param ivGenerator              strategy object used to generate the block-sized IV at the
     *                                 beginning of the frame. Must not be {@code null}.
     * @return the encoded message in frame protocol form.
     */
    byte[] encode(byte[] data, IvInitializer ivGenerator)
            throws GeneralSecurityException {
        Mac mac;

        mac = getMac();

        boolean useMac = (mac != null);

        // Matches the decoder rule: without a MAC, only frame 0 may be produced.
        Preconditions.checkState(useMac || frameSequence == 0, "Frames in a sequence must have MAC trailers.");

        byte[] cipherSegment = encrypt(data, encryptionKey, ivGenerator);

        // Post-increment, so this frame gets the current number. The counter moves only after
        // encryption succeeds, but it stays advanced if a later step throws.
        byte[] header = buildFrameHeader(frameSequence++, useMac, cipherSegment.length);

        int messageLength = header.length + cipherSegment.length;
        // With HmacSHA256 the trailer is 32 bytes, which matches MAC_TRAILER_LENGTH on the
        // decoding side.
        int totalFrameSize = useMac ? messageLength + mac.getMacLength() : messageLength;

        byte[] payload = new byte[totalFrameSize];

        //Copy header and payload into message
        System.arraycopy(header, 0, payload, 0, header.length);
        System.arraycopy(cipherSegment, 0, payload, header.length, cipherSegment.length);

        //Compute and append MAC
        if (mac != null) {
            mac.update(payload, 0, messageLength);
            // Writes the trailer directly after the cipher segment, at offset messageLength.
            mac.doFinal(payload, messageLength);
        }

        return payload;
    }

    private static byte[] buildFrameHeader(int frameSequence, boolean useMac, int cipherSegmentLength) {

        // A negative length would set the top bit, which the decoder masks away.
        checkArgument(cipherSegmentLength >= 0, "Length cannot be negative.");

        byte[] header = new byte[HEADER_SIZE];

        //16 bit frame sequence number
        header[0] = (byte) (frameSequence >> 8);
        // Only the low 16 bits are kept, and byte 3 stays 0.
        header[1] = (byte) frameSequence;

        // Bit 0 of byte 2 is the flag the decoder reads to expect a 32-byte trailer.
        header[2] = (useMac ? (byte) 1 : (byte) 0);

        //32 bit signed with 31 bits used
        header[4] = (byte) (cipherSegmentLength >> 24);
        // Big-endian, in the same byte order the decoder reads back.
        header[5] = (byte) (cipherSegmentLength >> 16);
        header[6] = (byte) (cipherSegmentLength >> 8);
        header[7] = (byte) cipherSegmentLength;

        return header;
    }

    /**
     * Returns the encrypted cipherSegment.
     * <p>
     * The initialisation vector is a block of random bytes that is prepended to
     * the cipherSegment given to this run.
     *
     * @param plainText   the data to encrypt.
     * @param key         the encryption key.
     * @param ivGenerator strategy object for creating the IV.
     * @return the encrypted cipherSegment.
     * @throws java.security.GeneralSecurityException if the cipher cannot be used.
     */
    private static byte[] encrypt(byte[] plainText, SecretKey key, IvInitializer ivGenerator)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(CIPHER_TRANSFORMATION_USED_IN_ENCODING);
        int blockSize = c.getBlockSize();

        byte[] iv = new byte[blockSize];
        // The IV must be filled before init, because the cipher takes its value at that point.
        ivGenerator.initialize(iv);

        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        // We expect the iv to be the same size as the cipher block size.
        checkArgument(iv.length == blockSize, "IV size (%d) must be blocksize (%d)", iv.length, blockSize);

        // We're doing our own padding inside this header.
        int length = plainText.length;
        // Rejected here, which is why EncoderOutputStream never encodes an empty buffer.
        checkArgument(length > 0, "Zero length plaintext cannot be encrypted.");
        // Rounds up to whole blocks. 20 bytes with a 16-byte block gives remainder 4 and 2 blocks.
        // 32 bytes gives 2 blocks, with remainder set to a full 16.
        int remainder = length % blockSize;
        int nBlocks = length / blockSize;
        if (remainder != 0) {
            nBlocks++;
        } else {
            remainder = blockSize;
        }
        int totalLength = nBlocks * blockSize;
        // One extra block at the front holds the IV. Bytes past the plaintext start as zeros and
        // act as padding.
        byte[] message = new byte[totalLength + blockSize];
        System.arraycopy(iv, 0, message, 0, blockSize);
        System.arraycopy(plainText, 0, message, blockSize, length);

        // Encrypts in place after the IV. NoPadding accepts this because totalLength is always a
        // whole number of blocks.
        c.doFinal(message, blockSize, totalLength, message, blockSize);

        // Ciphertext stealing: swap the last two blocks.
        int lastBlockStart = message.length - blockSize;
        // For plaintext of one block or less, beforeStart is 0, so the IV block takes part in the
        // swap. The output is then the cipher block followed by the first remainder bytes of the
        // IV.
        int beforeStart = message.length - 2 * blockSize;

        // Swap, with a copy of the last (short) block data.
        byte[] lastBlock = Arrays.copyOfRange(message, beforeStart, beforeStart + remainder);
        System.arraycopy(message, lastBlockStart, message, beforeStart, blockSize);
        System.arraycopy(lastBlock, 0, message, lastBlockStart, remainder);

        // Truncates to one block plus the plaintext length. A 20-byte plaintext gives a 36-byte
        // cipher segment.
        return Arrays.copyOf(message, blockSize + length);
    }

    /**
     * Generates a {@link javax.crypto.SecretKey} for undertaking AES/CBC encryption with.
     *
     * @return The generated secret key.
     */
    public static SecretKey generateKey() {
        // Always 16 random bytes, so createKey's length check holds.
        byte[] keyBytes = new byte[KEY_LENGTH_BYTES];
        FrameCryptoSupport.RANDOM_SOURCE.nextBytes(keyBytes);
        return FrameCryptoSupport.createKey(keyBytes);
    }


    /**
     * Specifies how initialisation vectors are created.
     * <p>
     * Primarily used to allow us to test with select values.
     */
    interface IvInitializer {
        /**
         * Shared instance used by the public encode(byte[]).
         */
        IvInitializer RANDOM_IV_INITIALIZER = new RandomIvInitializer();

        void initialize(byte[] iv);
    }

    /**
     * Initialises the iv field with a new set of random bytes.
     */
    private static class RandomIvInitializer implements IvInitializer {
        /**
         * This SecureRandom is separate from the key-generation source in FrameCryptoSupport.
         */
        private static final SecureRandom RANDOM_SOURCE = new SecureRandom();

        @Override
        public void initialize(byte[] iv) {
            RANDOM_SOURCE.nextBytes(iv);
        }
    }
}
