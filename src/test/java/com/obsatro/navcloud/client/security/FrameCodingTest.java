/*
 * Tests the encoder and decoder of the secure session frame protocol. Each test gets a Factory
 * built from freshly generated cipher and MAC keys, and the encoders and decoders it creates share
 * those keys. Payload lengths on either side of 16 and 32 bytes must round-trip. Two frames fed to
 * a FrameStreamDecoder five bytes at a time must decode back in order. Frames that are altered,
 * cut short, replayed, made with other keys, or encoded without a MAC trailer must raise
 * NavCloudFrameEncodingException.
 */
package com.obsatro.navcloud.client.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame protocol of secure sessions: encoder and decoder, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class FrameCodingTest {
    /**
     * A new instance, and so new keys, for each test.
     */
    private final FrameCryptoSupport.Factory keys = new FrameCryptoSupport.Factory(FrameEncoder.generateKey(), MacCalculator.generateKey());

    /**
     * The first and last bytes differ from the rest, so a lost or shifted end changes the result.
     * length must be at least 1, or the writes to data[0] and data[length - 1] throw.
     */
    private static byte[] text(int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 'x');
        data[0] = 'a';
        data[length - 1] = 'z';
        return data;
    }

    private static void assertRejected(FrameDecoder decoder, byte[] frame) {
        try {
            decoder.decodeFrame(frame);
            fail("frame should be rejected");
        } catch (NavCloudFrameEncodingException expected) {
            // rejected
        }
    }

    @Test
    public void framesOfAnyLengthRoundTrip() throws Exception {
        for (int length : new int[] { 1, 15, 16, 17, 32, 100, 1000 }) {
            byte[] data = text(length);
            assertArrayEquals("length " + length, data, keys.createDecoder().decodeFrame(keys.createEncoder(true).encode(data)));
        }
    }

    @Test
    public void aSequenceOfFramesIsDecodedInOrderAndAcrossPartialInput() throws Exception {
        // Both frames come from one encoder, so the second follows the first in sequence, and the
        // decoder has to take them in that order.
        FrameEncoder encoder = keys.createEncoder(true);
        byte[] first = encoder.encode("{\"a\":1}\r\n".getBytes(StandardCharsets.UTF_8));
        byte[] second = encoder.encode("\r\n".getBytes(StandardCharsets.UTF_8));
        byte[] stream = ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();

        FrameStreamDecoder decoder = new FrameStreamDecoder(keys.createDecoder(), 8);
        StringBuilder decoded = new StringBuilder();
        // Five-byte slices split the frames across put calls. Each call returns only the payloads
        // it has completed, possibly none.
        for (int i = 0; i < stream.length; i += 5) {
            for (byte[] part : decoder.put(stream, i, Math.min(5, stream.length - i))) {
                decoded.append(new String(part, StandardCharsets.UTF_8));
            }
        }
        assertArrayEquals("{\"a\":1}\r\n\r\n".getBytes(StandardCharsets.UTF_8), decoded.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void tamperedTruncatedReplayedOrForeignFramesAreRejected() throws Exception {
        byte[] frame = keys.createEncoder(true).encode(text(40));

        byte[] tampered = frame.clone();
        // Flipping a single bit inside the frame is enough to get it rejected.
        tampered[12] ^= 1;
        assertRejected(keys.createDecoder(), tampered);

        // Both a frame one byte short and one cut to its first five bytes are rejected.
        assertRejected(keys.createDecoder(), Arrays.copyOf(frame, frame.length - 1));
        assertRejected(keys.createDecoder(), Arrays.copyOf(frame, 5));

        FrameDecoder decoder = keys.createDecoder();
        // A decoder that has already accepted this frame rejects it a second time.
        decoder.decodeFrame(frame);
        assertRejected(decoder, frame);

        FrameCryptoSupport.Factory otherKeys = new FrameCryptoSupport.Factory(FrameEncoder.generateKey(), MacCalculator.generateKey());
        // A decoder built from different keys cannot accept the frame.
        assertRejected(otherKeys.createDecoder(), frame);
    }

    @Test
    public void clientDecoderDemandsAMacTrailer() throws Exception {
        // The frame from createEncoder(false) is rejected by the client decoder, which requires
        // the MAC trailer.
        assertRejected(keys.createDecoder(), keys.createEncoder(false).encode(text(20)));
    }
}
