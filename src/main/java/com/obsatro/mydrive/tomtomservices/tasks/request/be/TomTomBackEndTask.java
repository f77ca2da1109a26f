/*
 * Base for back-end tasks. The public constructor loads the root CA certificate from a raw
 * resource through CertificateCache, and BackEndSecureTask builds a DirectSslConnection from it.
 * The class also supplies the default request timeout that subclasses put on their HTTP requests.
 */
package com.obsatro.mydrive.tomtomservices.tasks.request.be;

import android.content.Context;

import com.google.common.base.Optional;
import com.obsatro.mydrive.connections.connection.AbstractHttpConnection;
import com.obsatro.mydrive.connections.connection.CertificateCache;
import com.obsatro.mydrive.connections.connection.http.HttpRequest;
import com.obsatro.mydrive.tomtomservices.R;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

public abstract class TomTomBackEndTask extends BackEndSecureTask {
	/**
	 * 25 seconds converted to 25000 milliseconds and kept boxed for the Optional returned below.
	 */
	private static final Integer DEFAULT_REQUEST_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(25);
	public static int TCP_PORT = 443;

	protected TomTomBackEndTask(Context context) throws CertificateException {
		super(getTomTomCertificate(context));
	}

	TomTomBackEndTask(AbstractHttpConnection http, HttpRequest request) {
		super(http);
	}

	private static Certificate getTomTomCertificate(Context context) throws CertificateException {
		// A CertificateException here propagates out of the constructor; the request tasks'
		// execute methods turn it into CONNECTION_FAILURE.
		return CertificateCache.getCertificate(context, R.raw.tomtom_rootca);
	}

	protected final Optional<Integer> getDefaultBackEndRequestTimeoutMillis() {
		return Optional.of(DEFAULT_REQUEST_TIMEOUT);
	}
}
