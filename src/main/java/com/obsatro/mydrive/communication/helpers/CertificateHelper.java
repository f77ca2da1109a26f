/*
 * Static certificate and device-identity helpers. One method reads the subject Common Name from an
 * X.509 certificate with Spongy Castle. The other derives a device ID by hashing the hardware
 * serial with SHA-256 and Base64-encoding the digest. The two methods share only the digest
 * algorithm constant and keep no state.
 */
package com.obsatro.mydrive.communication.helpers;

import android.os.Build;
import android.support.annotation.NonNull;

import com.google.common.base.Charsets;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import nl.sylevia.commons.logging.Logger;

import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.util.encoders.Base64;

public class CertificateHelper {

	private final static String MESSAGE_DIGEST_ALGORITHM = "SHA-256";

	/**
	 * Uses only the first CN RDN and its first attribute, so a subject with several CNs yields the
	 * first one. An encoding failure is reported as a missing CN.
	 */
	@NonNull
	public static String getCommonName(@NonNull X509Certificate certificate) throws NoCommonNameCertificateException {

		X500Name subject;
		try {
			subject = new JcaX509CertificateHolder(certificate).getSubject();
		} catch (CertificateEncodingException e) {
			throw new NoCommonNameCertificateException("Failed getting CommonName for client certificate");
		}

		if (subject != null) {
			RDN[] rdns = subject.getRDNs(BCStyle.CN);

			if (rdns != null && rdns.length > 0) {
				AttributeTypeAndValue attr;
				attr = rdns[0].getFirst();
				if (attr != null) {
					return attr.getValue().toString();
				}
			}
		}

		// Reached when the subject is null, has no CN RDN, or its first CN RDN has no attribute.
		throw new NoCommonNameCertificateException("No CommonName provided in client certificate");

	}

	public static String getDeviceId() {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(e, "Could not get MessageDigest \"" + MESSAGE_DIGEST_ALGORITHM + "\"");
			// Callers get null rather than an exception when SHA-256 is unavailable.
			return null;
		}
		byte[] deviceIdBytes = Build.SERIAL.getBytes(Charsets.UTF_8);
		// A SHA-256 digest is 32 bytes, so the Base64 text is always 44 characters ending in one
		// '=' pad. The same serial always yields the same ID.
		return new String(Base64.encode(messageDigest.digest(deviceIdBytes)));
	}
}
