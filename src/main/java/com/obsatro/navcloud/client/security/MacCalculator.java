/*
 * Builds HMAC-based Authorization headers for requests and creates the keys they use.
 * calculateMacHeader takes a nonce from generateNonce and hashes a non-empty body with SHA-256.
 * buildMessage then joins nonce, method, path and query, host, port and body hash into a
 * newline-separated ASCII message, which is signed with HmacSHA256 under the key given at
 * construction and Base64-encoded into the header. The creation time fixed at construction is the
 * base for the seconds count at the front of every nonce. generateKey and createKey produce
 * 16-byte HmacSHA256 keys.
 */
package com.obsatro.navcloud.client.security;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for calculation MAC tokens used for request authentication.
 */
@ParametersAreNonnullByDefault
public class MacCalculator {

    private static final String HASH_ALGORITHM = "SHA-256";

    private static final int KEY_LENGTH_BITS = 128;

    /**
     * 128 bits / 8 = 16; createKey rejects any other length.
     */
    public static final int KEY_LENGTH_BYTES = KEY_LENGTH_BITS / Byte.SIZE;

    private static final String MAC_ALGORITHM = "HmacSHA256";

    /**
     * One or more digits, a colon, then at least one more character, matching what generateNonce
     * emits, e.g. "42:<uuid>".
     */
    private static final Pattern NONCE_PATTERN = Pattern.compile("\\d+:.+");

    private static final BaseEncoding BASE64 = BaseEncoding.base64();

    private static final SecureRandom RANDOM_SOURCE = new SecureRandom();

    private final SecretKey macKey;

    private final Date macCalculatorCreationTime;

    public MacCalculator(final SecretKey macKey, final Date macCalculatorCreationTime) {
        Preconditions.checkNotNull(macKey, "Key must be provided.");
        Preconditions.checkNotNull(macCalculatorCreationTime, "Creation time must be supplied.");
        this.macKey = macKey;
        // Cloned so that a later change to the caller's Date cannot move the base that nonce ages
        // are measured from.
        this.macCalculatorCreationTime = (Date) macCalculatorCreationTime.clone();
    }

    /**
     * Creates and initializes a MAC instance.
     *
     * @return The MAC instance.
     */
    private Mac getMac() {
        // A fresh Mac is created and keyed on every call, so no Mac state carries over between
        // calculations; both checked failures become unchecked RuntimeExceptions.
        try {
            final Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(macKey);
            return mac;
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException("Missing MAC algorithm implementation: " + HASH_ALGORITHM, e);
        } catch (final InvalidKeyException e) {
            throw new RuntimeException("Invalid mac key: " + macKey, e);
        }
    }

    private MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException("Missing hash algorithm implementation: " + HASH_ALGORITHM, e);
        }
    }

    String generateNonce() {
        final long now = System.currentTimeMillis();
        // Age in milliseconds since this calculator's creation time; toSeconds truncates, so an
        // age of 90,500 ms gives the prefix "90".
        final long age = now - macCalculatorCreationTime.getTime();
        return String.format("%d:%s", TimeUnit.MILLISECONDS.toSeconds(age), UUID.randomUUID());
    }

    String calculateMac(final String nonce, final String method, final URI uri,
                        final @Nullable String bodyHash) {
        // A nonce without the numeric prefix and colon is rejected with IllegalArgumentException
        // before anything is signed.
        Preconditions.checkArgument(NONCE_PATTERN.matcher(nonce).matches(),
                "Nonce must be <number:random string>, but was: %s", nonce);
        final byte[] message = buildMessage(method, uri, nonce, bodyHash);
        final byte[] digest = getMac().doFinal(message);
        return BASE64.encode(digest);
    }

    /**
     * Signs raw bytes directly with the same key, with no message layout applied.
     */
    byte[] calculateMac(final byte[] input) {
        return getMac().doFinal(input);
    }

    public String calculateMacHeader(final String id, final String method, final URI uri, final @Nullable byte[] body) {
        final String nonce = generateNonce();
        final String bodyHashValue;
        // A null body and an empty body are treated alike: no hash is computed, the message gets
        // an empty body-hash line and the header leaves out bodyhash.
        if (body != null && body.length > 0) {
            bodyHashValue = BASE64.encode(getMessageDigest().digest(body));
        } else {
            bodyHashValue = null;
        }
        final String mac = calculateMac(nonce, method, uri, bodyHashValue);
        // The header carries the same nonce that was signed, so the receiver can rebuild the exact
        // message.
        String header = "MAC id=\"" + id + "\", nonce=\"" + nonce + "\", mac=\"" + mac + "\"";
        if (bodyHashValue != null) {
            header += ", bodyhash=\"" + bodyHashValue + "\"";
        }

        return header;
    }

    static byte[] buildMessage(final String method, final URI uri, final String nonce, final @Nullable String bodyHash) {
        final String path = uri.getRawPath();
        final String query = uri.getRawQuery();
        final String pathQuery;
        // The raw, still percent-encoded path is used, with "?" and the query appended only when a
        // query exists.
        if (query == null) {
            pathQuery = path;
        } else {
            pathQuery = path + "?" + query;
        }
        final String host = uri.getHost();
        int port = uri.getPort();
        // getPort returns -1 when the URI names no port; the scheme's default is then used (https
        // gives 443, http gives 80) and any other scheme is rejected.
        if (-1 == port) {
            // No explicit port number given... get it from the scheme...
            final String scheme = uri.getScheme();
            if ("https".equals(scheme)) {
                port = 443;
            } else if ("http".equals(scheme)) {
                port = 80;
            } else {
                throw new IllegalArgumentException("Cannot determine port for uri: " + uri);
            }
        }
        final String bh = (bodyHash == null ? "" : bodyHash);

        // Seven lines ending in an empty one: nonce, upper-cased method, path and query,
        // lower-cased host, port, body hash (empty when absent), then a blank line; Locale.ROOT
        // keeps the case change independent of the default locale.
        final String data =
                nonce + "\n"
                        + method.toUpperCase(Locale.ROOT) + "\n"
                        + pathQuery + "\n"
                        + host.toLowerCase(Locale.ROOT) + "\n"
                        + Integer.toString(port) + "\n"
                        + bh + "\n"
                        + "\n";

        return getBytes(data);
    }

    private static byte[] getBytes(final String data) {
        final CharsetEncoder byteEncoder = Charsets.US_ASCII.newEncoder();
        // Malformed input is set to be reported, and any CharacterCodingException from encoding is
        // rethrown as a RuntimeException.
        byteEncoder.onMalformedInput(CodingErrorAction.REPORT);
        final ByteBuffer buffer;
        try {
            buffer = byteEncoder.encode(CharBuffer.wrap(data));
        } catch (final CharacterCodingException e) {
            throw new RuntimeException(e);
        }
        return buffer.array();
    }

    /**
     * Generate and return a new random MAC token shared secret key.
     *
     * @return A new generated MAC token shared secret key.
     */
    public static SecretKey generateKey() {
        final byte[] encodedKey = new byte[KEY_LENGTH_BYTES];
        RANDOM_SOURCE.nextBytes(encodedKey);
        return createKey(encodedKey);
    }

    /**
     * Construct a MAC key from some existing data. The data size must be exactly 16 bytes.
     *
     * @param encodedKey The encoded MAC key.
     * @return The resulting MAC key.
     */
    public static SecretKey createKey(final byte[] encodedKey) {
        Preconditions.checkNotNull(encodedKey);
        Preconditions.checkArgument(encodedKey.length == KEY_LENGTH_BYTES);
        return new SecretKeySpec(encodedKey, MAC_ALGORITHM);
    }

}
