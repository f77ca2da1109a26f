/*
 * Keeps certificates read by CertificateReader in a static map keyed by raw resource id, so a
 * resource already read is served from the map instead of being read again. Access goes through
 * one method synchronized on the class.
 */
package com.obsatro.mydrive.connections.connection;

import android.content.Context;

import com.obsatro.mydrive.connections.util.CertificateReader;
import com.obsatro.mydrive.tomtomservices.R;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads certificates from raw resources once and keeps them.
 */
public final class CertificateCache {

    private static final Map<Integer, Certificate> sCertificates = new HashMap<Integer, Certificate>();

    private CertificateCache() {
    }

    /**
     * A read that throws stores nothing, so the next call for that resource tries again.
     */
    public static synchronized Certificate getCertificate(final Context context, final int rawResource)
            throws CertificateException {
        Certificate certificate = sCertificates.get(rawResource);
        if (certificate == null) {
            certificate = CertificateReader.getCertificateFromRawResource(context, rawResource);
            sCertificates.put(rawResource, certificate);
        }
        return certificate;
    }

    /**
     * Shortcut for the bundled root CA resource, cached like any other resource.
     */
    public static Certificate getTomTomCertificate(final Context context) throws CertificateException {
        return getCertificate(context, R.raw.tomtom_rootca);
    }
}
