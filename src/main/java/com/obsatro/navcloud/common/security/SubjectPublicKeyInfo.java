/*
 * Holds the DER bytes of a public key's SubjectPublicKeyInfo as a value whose equality and hash
 * depend only on the byte content. Pins can therefore sit in sets and be matched against keys
 * taken from certificates.
 */
package com.obsatro.navcloud.common.security;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * A public key pin: the DER encoding of a certificate's SubjectPublicKeyInfo.
 */
public final class SubjectPublicKeyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] encoded;

    private SubjectPublicKeyInfo(byte[] encoded) {
        // Copied so that later writes to the caller's array cannot change the pin or its hash.
        this.encoded = encoded.clone();
    }

    public static SubjectPublicKeyInfo valueOf(X509EncodedKeySpec keySpec) {
        return new SubjectPublicKeyInfo(Preconditions.checkNotNull(keySpec).getEncoded());
    }

    public static SubjectPublicKeyInfo valueOf(PublicKey publicKey) {
        return new SubjectPublicKeyInfo(Preconditions.checkNotNull(publicKey).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof SubjectPublicKeyInfo && Arrays.equals(encoded, ((SubjectPublicKeyInfo) other).encoded);
    }
}
