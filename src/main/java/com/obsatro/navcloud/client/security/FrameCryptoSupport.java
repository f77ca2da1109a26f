package com.obsatro.navcloud.client.security;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Defines support methods for undertaking cryptography with frames, and generating the required keys and secrets.
 * <p>
 * This class should not be directly used.
 */
@ParametersAreNonnullByDefault
public class FrameCryptoSupport {

    /**
     * Passed to Mac.getInstance, and compared with getAlgorithm() of MAC keys in Factory.
     */
    static final String MAC_ALGORITHM = "HmacSHA256";

    /**
     * 128 bits gives 16 bytes. createKey accepts only that length, so 24- or 32-byte AES keys are
     * refused.
     */
    static final int KEY_LENGTH_BITS = 128;
    static final int KEY_LENGTH_BYTES = KEY_LENGTH_BITS / Byte.SIZE;

    /**
     * Random source used for generating secret keys.
     */
    static final SecureRandom RANDOM_SOURCE = new SecureRandom();

    /**
     * Factory requires getAlgorithm() on the encryption key to equal this name exactly.
     */
    static final String CIPHER_ALGORITHM = "AES";

    /**
     * This is used in the encoding.
     */
    static final String CIPHER_TRANSFORMATION_USED_IN_ENCODING = "AES/CBC/NoPadding";

    /**
     * This is used in the decoding.
     */
    static final String CIPHER_TRANSFORMATION_USED_IN_DECODING = "AES/CTS/NoPadding";

    /**
     * Length of the frame header in octets (bytes).
     */
    static final int HEADER_SIZE = 8;

    /**
     * Length of the trailing MAC in octets (bytes) if present.
     */
    static final int MAC_TRAILER_LENGTH = 32;


    /**
     * Create a AES secret key from the provided byte array.  Basically just wraps
     * raw key data from a byte array into an instance of
     * {@link javax.crypto.SecretKey} that can be used for cryptographic purposes.
     *
     * @param keyData The key data in a byte array.  Must not be {@code null} and must
     *                be the appropriate length for a AES key ({@value #KEY_LENGTH_BYTES} bytes).
     * @return The key in {@link javax.crypto.SecretKey} form.
     * @throws NullPointerException     if the {@code keyData} parameter is {@code null}.
     * @throws IllegalArgumentException if the {@code keyData} parameter is not the correct length.
     */
    public static SecretKey createKey(byte[] keyData) {
        // Checked first so that null input gives NullPointerException rather than failing on the
        // length check.
        checkNotNull(keyData);
        checkArgument(keyData.length == KEY_LENGTH_BYTES);
        // Tagged "AES" so the key passes the algorithm check in Factory.
        return new SecretKeySpec(keyData, CIPHER_ALGORITHM);
    }

    /**
     * Factory class for creating frame encoders and decoders.
     * <p>
     * This class is thread-safe.
     */
    public static class Factory {
        protected final SecretKey encryptionKey;
        protected final SecretKey macKey;

        /**
         * Creates the factory with the appropriate keys, which are directly converted into a form
         * usable for the AES and HMAC/SHA-256 algorithms.
         *
         * @param encryptionKey The raw encryption key for use with the AES algorithm (16 bytes).
         * @param macKey        The raw signing key for use with the HMAC/SHA-256 algorithm.
         * @throws GeneralSecurityException if a key cannot be created.
         */
        public Factory(byte[] encryptionKey, byte[] macKey) throws GeneralSecurityException {
            // Raw bytes are converted first, so a wrong-length encryption key throws before the
            // key-object constructor runs.
            this(FrameCryptoSupport.createKey(encryptionKey), MacCalculator.createKey(macKey));
        }

        public Factory(SecretKey encryptionKey, SecretKey macKey) {
            checkNotNull(encryptionKey);
            checkNotNull(macKey);
            // Names must match exactly. A key with correct bytes but a different algorithm name is
            // rejected.
            checkArgument(CIPHER_ALGORITHM.equals(encryptionKey.getAlgorithm()), "Encryption key must be suitable for %s", CIPHER_ALGORITHM);
            checkArgument(MAC_ALGORITHM.equals(macKey.getAlgorithm()), "MAC key must be suitable for %s", MAC_ALGORITHM);

            this.encryptionKey = encryptionKey;
            this.macKey = macKey;
        }

        /**
         * Creates the encoder for writing frames to an {@link java.io.OutputStream}.
         *
         * @param useMac {@code true} to use a MAC trailer, otherwise {@code false}.
         * @return the {@link FrameEncoder} for use with the {@link java.io.OutputStream}.
         */
        public FrameEncoder createEncoder(boolean useMac) {
            // An encoder without a MAC key can produce only a single frame (sequence 0). Later
            // encodes fail its state check.
            return new FrameEncoder(encryptionKey, useMac ? macKey : null);
        }

        /**
         * Creates the decoder for reading frames from an {@link java.io.InputStream}.
         *
         * @return the {@link FrameDecoder} for use with the {@link java.io.InputStream}.
         */
        public FrameDecoder createDecoder() {
            // Each call returns a new decoder with its own sequence counter starting at 0, so use
            // one decoder per response stream. The MAC key is always supplied.
            return new FrameDecoder(encryptionKey, macKey);
        }
    }
}
