/*
 * Round-trips any Serializable through Java object serialization and Android Base64, so objects
 * such as credentials or cookie lists can be kept as text; fromString reverses toString.
 */
package com.obsatro.mydrive.authentication.businessLogic;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Converts serializable objects to and from Base64 encoded strings.
 */
public final class StringSerializer {

    private StringSerializer() {}

    public static String toString(final Serializable serializableObject) throws IOException {
        final ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        final ObjectOutputStream oos = new ObjectOutputStream(bytesStream);

        oos.writeObject(serializableObject);
        // Closing flushes the object stream's buffered bytes, so reading bytesStream before this
        // could give truncated data.
        oos.close();

        // Base64.DEFAULT breaks long output into lines; fromString decodes with the same flag.
        return Base64.encodeToString(bytesStream.toByteArray(), Base64.DEFAULT);
    }

    public static Object fromString(final String stringObject) throws IOException, ClassNotFoundException {
        final byte[] data = Base64.decode(stringObject, Base64.DEFAULT);
        final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        // The caller must cast the result; a class missing from the classpath raises
        // ClassNotFoundException.
        final Object o = ois.readObject();
        ois.close();

        return o;
    }
}
