// Stand-in for NavCloud's server side of the frame protocol (the client side is
// com.obsatro.navcloud.client.security): reads the frames clients send, writes the frames clients read.
package standin.navcloud;

import com.obsatro.navcloud.client.security.FrameCryptoSupport;
import com.obsatro.navcloud.client.security.FrameEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * One session's frame keys. Request bodies come as frames without MAC trailer (a single one) or, when streamed,
 * as a sequence of frames with MAC trailers; both are read here. Answers are written with the client library's
 * own {@link FrameEncoder}, which the client's decoder reads.
 */
final class FrameCodec {
    private static final int HEADER = 8;
    private static final int MAC_LENGTH = 32;
    private static final int BLOCK = 16;

    private final SecretKey encryptionKey;
    private final SecretKey macKey;

    FrameCodec(SecretKey encryptionKey, SecretKey macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    SecretKey macKey() {
        return macKey;
    }

    /** An encoder for one answer or one stream (its frames are numbered from 0). */
    FrameEncoder encoder() {
        return new FrameCryptoSupport.Factory(encryptionKey, macKey).createEncoder(true);
    }

    byte[] encode(byte[] plain) throws GeneralSecurityException {
        return encoder().encode(plain);
    }

    /** Reads all frames of a request body. */
    byte[] decode(byte[] frames) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(frames);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        int expected = 0;
        while (buffer.hasRemaining()) {
            if (buffer.remaining() < HEADER) {
                throw new GeneralSecurityException("Truncated frame header");
            }
            byte[] header = new byte[HEADER];
            buffer.get(header);
            int sequence = (header[0] & 0xff) << 8 | header[1] & 0xff;
            boolean withMac = (header[2] & 1) != 0;
            int length = (header[4] & 0x7f) << 24 | (header[5] & 0xff) << 16 | (header[6] & 0xff) << 8 | header[7] & 0xff;
            if (sequence != expected++ || (!withMac && sequence > 0)) {
                throw new GeneralSecurityException("Frame out of sequence or without MAC in a sequence");
            }
            if (buffer.remaining() < length + (withMac ? MAC_LENGTH : 0)) {
                throw new GeneralSecurityException("Truncated frame");
            }
            byte[] segment = new byte[length];
            buffer.get(segment);
            if (withMac) {
                byte[] trailer = new byte[MAC_LENGTH];
                buffer.get(trailer);
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(macKey);
                mac.update(header);
                if (!MessageDigest.isEqual(trailer, mac.doFinal(segment))) {
                    throw new GeneralSecurityException("Frame MAC mismatch");
                }
            }
            byte[] decrypted = decrypt(segment);
            plain.write(decrypted, 0, decrypted.length);
        }
        return plain.toByteArray();
    }

    // The segment is IV followed by AES-CBC ciphertext with ciphertext stealing (last two blocks swapped).
    private byte[] decrypt(byte[] segment) throws GeneralSecurityException {
        if (segment.length <= BLOCK) {
            throw new GeneralSecurityException("Cipher segment too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CTS/NoPadding");
        if (segment.length - BLOCK <= BLOCK) {
            // One (partial) block: the IV block is decrypted along with it under a zero IV and dropped.
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(new byte[BLOCK]));
            byte[] both = cipher.doFinal(segment);
            return Arrays.copyOfRange(both, BLOCK, both.length);
        }
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(segment, 0, BLOCK));
        return cipher.doFinal(segment, BLOCK, segment.length - BLOCK);
    }
}
