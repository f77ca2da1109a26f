/*
 * Encrypts a password with AES-GCM under a 16-byte key that is created on first use and kept as
 * Base64 in private shared preferences, and decrypts it again. Encryption draws a fresh 12-byte
 * IV, puts it in front of the cipher text with its 128-bit tag and Base64-encodes the whole;
 * decryption splits that same layout apart again. Both directions fetch the key through one
 * synchronized method, so they share the one stored key.
 */
package com.obsatro.mydrive.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password kept in the AccountManager with a random key kept in this app's private storage.
 */
public final class MyDriveEncryption {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_LENGTH = 16;
    private static final String KEY_PREFERENCES = "MyDriveEncryption";
    private static final String KEY_NAME = "key";

    private MyDriveEncryption() {
    }

    /**
     * @return the password encrypted, Base64 encoded (random iv followed by the cipher text)
     */
    @NonNull
    public static String getEncryptedPassword(@NonNull final Context context, @NonNull final String password) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            // A new IV for each call, since GCM must not reuse an IV with the same key.
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, iv));
            final byte[] encrypted = cipher.doFinal(password.getBytes(UTF8));
            // copyOf pads the IV out to the full length, so the cipher text goes in right after
            // it. Example: "abc" gives 3 bytes plus a 16-byte tag, so 12 + 19 = 31 bytes, which is
            // 44 Base64 characters.
            final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt password", e);
        }
    }

    /**
     * @return the password given to {@link #getEncryptedPassword(Context, String)}
     * @throws GeneralSecurityException when the value was not encrypted here
     */
    @NonNull
    public static String getDecryptedPassword(@NonNull final Context context, @NonNull final String encryptedPassword)
            throws GeneralSecurityException {
        final byte[] data;
        try {
            data = Base64.decode(encryptedPassword, Base64.NO_WRAP);
        } catch (final IllegalArgumentException e) {
            // Malformed Base64 is reported as the same checked exception as a wrong key or an
            // altered value.
            throw new GeneralSecurityException("Not an encrypted password", e);
        }
        // Even an empty password encrypts to 12 + 16 = 28 bytes, so a value no longer than the IV
        // holds no cipher text at all.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted password");
        }
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // doFinal checks the tag; a value made under another key, or with altered bytes, throws
        // AEADBadTagException, which is a GeneralSecurityException.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
    }

    /**
     * Synchronized so that two first calls at the same time cannot each create and store a
     * different key, which would leave the values made with one of them undecryptable.
     */
    private static synchronized SecretKeySpec getKey(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        String key = preferences.getString(KEY_NAME, null);
        if (key == null) {
            final byte[] randomKey = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(randomKey);
            key = Base64.encodeToString(randomKey, Base64.NO_WRAP);
            // commit writes at once, so the key is stored before anything it encrypted is
            // returned. If the stored key is gone, a new one is made and earlier values no longer
            // decrypt.
            preferences.edit().putString(KEY_NAME, key).commit();
        }
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }
}
