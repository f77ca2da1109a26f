package com.obsatro.navcloud.client.security;

import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Class for wrapping keys. Use to wrap ephemeral keys with the public key contained in the server
 * certificate.
 */
public final class KeyEncapsulator {
    /**
     * Transformation used for wrapping.
     */
    static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    /**
     * Only the public key of this certificate is used, and only for wrapping.
     */
    private final Certificate certificate;

    /**
     * Creates a new key encapsulator that uses a public key from a certificate to encrypt other keys.
     * @param certificate server certificate containing the public key.
     */
    public KeyEncapsulator(final Certificate certificate) {
        Preconditions.checkNotNull(certificate);
        this.certificate = certificate;
    }

    /**
     * Wraps a secret key using the public key from the certificate.
     *
     * @param keyToEncapsulate the key to wrap.
     * @return the wrapped key bytes.
     * @throws GeneralSecurityException when security problems occur.
     */
    public byte[] encapsulate(final SecretKey keyToEncapsulate) throws GeneralSecurityException {
        // A new Cipher is made on each call, so callers never share cipher state. OAEP padding
        // makes the wrapped bytes differ between calls for the same key.
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.WRAP_MODE, certificate);
        return cipher.wrap(keyToEncapsulate);
    }

}
