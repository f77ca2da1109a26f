package com.obsatro.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * In addition to processing various types of bytes, it could also parse a stream to bytes or strings.
 */
public class ByteParser {

    /**
     * Reads a null terminated string from the stream.
     * Keep in mind that the byte to string conversion is based on the default system encoding.
     *
     * @param inputStream The InputStream, which could be any InputStream like a FileInputStream.
     * @param maxSize the max buffer size
     * @return The String from the stream.
     * @throws IOException when reading the stream fails.
     * @throws ByteParser.NullTerminatedStringNotFound NullTerminatedStringNotFound
     */
    public static String readString(final InputStream inputStream, final int maxSize)
                throws IOException, NullTerminatedStringNotFound {
        final StringBuilder stringBuilder = new StringBuilder();
        int totalBytesRead = 0;
        final byte[] data = new byte[maxSize];
        String ret = null;

        // Reads one byte per call so nothing past the terminator is taken from the stream. If
        // maxSize is 0 the loop never runs and null is returned.
        while (totalBytesRead < maxSize) {
            // read one byte
            int bytesRead = inputStream.read(data, totalBytesRead, 1);
            // At end of stream read returns -1 and leaves this slot at its initial zero, so end of
            // stream ends the string like a terminator would.
            char character = (char) data[totalBytesRead];

            if (character == '\0') {
                // end of string, return what is parsed
                ret = new String(data, 0, totalBytesRead);
                break;
            } else {
                totalBytesRead += bytesRead;
                stringBuilder.append(character);

                // A string can hold at most maxSize - 1 bytes plus its terminator. With maxSize 4,
                // "abcd" without a zero throws after the fourth byte.
                if (stringBuilder.length() == maxSize) {
                    throw new NullTerminatedStringNotFound("Null terminated string not found in read buffer of maxSize " + maxSize
                                + " bytes.");
                }
            }
        }

        return ret;
    }

    /**
     * Turns a string into a byte array, and adds a 0 at the end to indicate that it is zero terminated (C convention).
     *
     * @param str the string
     * @return the zero terminated byte array
     */
    public static byte[] stringToZeroTerminate(final String str) {
        // copyOf pads the extra slot with 0, which becomes the terminator. Uses the default
        // charset, as readString does.
        return Arrays.copyOf(str.getBytes(), str.getBytes().length + 1);
    }

    /**
     * Throws when no null terminated string could be found.
     */
    public static class NullTerminatedStringNotFound extends Exception {

        /**
         * No null terminated string will be found in a specific buffer, however, a stream could have more data that will
         * not be decoded.
         *
         * @param detailMessage the detailed message
         */

        public NullTerminatedStringNotFound(final String detailMessage) {
            super(detailMessage);
        }

    }

}
