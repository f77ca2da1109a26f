package com.obsatro.navcloud.common.iam;

/**
 * Encodes bytes using the Base64 algorithm.
 *
 */
public interface Base64Encoder {
    /**
     * Encode the input bytes into a Base64 string
     *
     * @param data Bytes to encode. Not null
     * @return Base64 encoded string. Not null
     */
    String encode(byte[] data);
}
