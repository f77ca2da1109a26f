/*
 * Converts SecretKey values to and from JSON strings made of the algorithm name, a colon and the
 * Base64 of the encoded key, with JSON null standing for a null key in both directions.
 */
package com.obsatro.navcloud.client.security;

import com.google.common.base.Splitter;
import com.google.common.io.BaseEncoding;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * GSON TypeAdapter producing strings in the form [algorithm]:[base64 encoded data] (e.g.
 * HmacSHA256:abcdABCD1234). Can convert back a string of this type to a proper Java object.
 */
public class SecretKeyTypeAdapter extends TypeAdapter<SecretKey> {

    private static final BaseEncoding BASE64 = BaseEncoding.base64();

    @Override
    public void write(final JsonWriter out, final @Nullable SecretKey key) throws IOException {
        if (key == null) {
            out.nullValue();
        } else {
            // For example an HmacSHA256 key is written as "HmacSHA256:<base64 of its encoded
            // bytes>".
            final String keyData = String.format("%s:%s", key.getAlgorithm(), BASE64.encode(key.getEncoded()));
            out.value(keyData);
        }
    }

    @Override
    public SecretKey read(final JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        final String raw = in.nextString();
        // Splits at the first colon only, trimming both parts and skipping empty pieces; a string
        // with no second piece makes the second next() throw NoSuchElementException.
        final Iterator<String> parts = Splitter.on(':').omitEmptyStrings().trimResults().limit(2).split(raw).iterator();
        final String algorithm = parts.next();
        final byte[] data = BASE64.decode(parts.next());
        return new SecretKeySpec(data, algorithm);
    }

}
