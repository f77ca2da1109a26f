/*
 * Builds a self-signed X.509 v3 certificate whose subject and issuer are both CN=deviceId, signed
 * with the given private key using SHA-256 with RSA. It is marked as not a CA by a critical basic
 * constraints extension. The result is checked against the public key. On any listed failure it is
 * logged and null is returned, so callers must handle null.
 */
package com.obsatro.mydrive.communication.common;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.sylevia.commons.logging.Logger;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertificateBuilder {

    /**
     * Multiplier on the millisecond clock and exclusive bound for the random part of the serial
     * number.
     */
    private static final int SERIAL_RANDOM_ADDITION = 10000;
    private static final String JCA_SIGNATURE_ALGORITHM;

    static {
        JCA_SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";
    }

    /**
     * publicKey and privateKey must form a pair, otherwise the verify step fails and null is
     * returned. deviceId becomes the common name.
     */
    public static X509Certificate build(PublicKey publicKey, PrivateKey privateKey,
            String deviceId) {
        X509Certificate cert = null;


        try {
            X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
            // The common name is the value that AdditionalKeyStoresTrustManager compares with the
            // AppLink device id on the server side.
            nameBuilder.addRDN(BCStyle.CN, deviceId);
            X500Name name = nameBuilder.build();

            // Serial combines the current time with a random addition
            int randomNr = new SecureRandom().nextInt(SERIAL_RANDOM_ADDITION);
            // Example: at 1234 ms with random 56, the serial is 1234 × 10000 + 56 = 12340056.
            // Because the random part stays below 10000, different milliseconds never produce the
            // same serial.
            BigInteger serial = BigInteger.valueOf(
                    System.currentTimeMillis() * SERIAL_RANDOM_ADDITION + randomNr);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // clear resets every field, so the start of validity is the Unix epoch in GMT.
            calendar.clear();
            Date fromDate = calendar.getTime();
            Time fromTime = new Time(fromDate);
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.clear();
            // Month 11 is December, since Calendar months count from zero, so validity ends at the
            // last second of that year in GMT.
            calendar.set(2049, 11, 31, 23, 59, 59);
            Date toDate = calendar.getTime();
            Time toTime = new Time(toDate);

            X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(name, serial, fromTime,
                    toTime, name, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));

            // false marks an end-entity certificate; the true at the next line makes the extension
            // critical.
            BasicConstraints basicConstraints = new BasicConstraints(false);
            certGen.addExtension(X509Extension.basicConstraints, true, basicConstraints);

            ContentSigner signer = new JcaContentSignerBuilder(JCA_SIGNATURE_ALGORITHM).build(
                    privateKey);
            X509CertificateHolder certHolder = certGen.build(signer);

            // Converts the holder to a JCA certificate. Verifying it with the public key then
            // throws SignatureException or InvalidKeyException if the private key does not match.
            cert = new JcaX509CertificateConverter().getCertificate(certHolder);

            // Quick check of certificate
            cert.verify(publicKey);

        } catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException |
                SignatureException | OperatorCreationException | NoSuchProviderException |
                CertIOException e) {
            // Only the listed checked exceptions are caught; unchecked ones propagate to the
            // caller.
            Logger.w(e, "Key store creation failed");
            cert = null;
        }

        return cert;
    }

}
