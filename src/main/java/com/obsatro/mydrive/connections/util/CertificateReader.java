/*
 * Parses a single X.509 certificate, either from an arbitrary stream or from an Android raw
 * resource that is opened and then handed to the stream method.
 */
package com.obsatro.mydrive.connections.util;

import android.content.Context;

import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public final class CertificateReader {

    private CertificateReader() {

    }

    /**
     * The caller's stream is wrapped and then closed in the finally block, since closing the
     * buffered wrapper also closes the stream it wraps. Any IOException from close is swallowed,
     * so a parse failure surfaces only as a CertificateException.
     */
    public static Certificate getCertificateFromInputStream(InputStream certificateFileInputStream) throws CertificateException {
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");

        final InputStream caInput = new BufferedInputStream(certificateFileInputStream);

        try {
            return cf.generateCertificate(caInput);
        } finally {
            try {
                caInput.close();
            }
            catch (final IOException e) {
                // Closing is best-effort only.
            }
        }
    }

    public static Certificate getCertificateFromRawResource(Context context, int certificateFileResource) throws CertificateException {
        // A null context fails here with an IllegalArgumentException before any resource lookup.
        // An unknown resource id makes openRawResource throw Resources.NotFoundException.
        Preconditions.checkArgument(context != null);
        final InputStream certificateFileInputStream = context.getResources().openRawResource(certificateFileResource);
        return getCertificateFromInputStream(certificateFileInputStream);
    }
}
