package com.obsatro.navcloud.client;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public final class NavCloudCertificateLoader {

    private NavCloudCertificateLoader() {}

    /**
     * Get certificate from a Base64 encoded string.
     * 
     * @param certificate
     *            String that represents certificate
     * @return Certificate
     * @throws CertificateException
     *             when the certificate cannot be parsed.
     */
    public static Certificate getCertificateFromBase64EncodedString(final String certificate) throws CertificateException {
        // Input that is not Base64 makes decode throw IllegalArgumentException, which is not a
        // CertificateException.
        byte[] certificateBytes = BaseEncoding.base64().decode(certificate);
        InputStream is = new ByteArrayInputStream(certificateBytes);

        // Whatever the factory cannot parse as an X.509 certificate surfaces as the declared
        // CertificateException.
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        return cf.generateCertificate(is);
    }
}
