/*
 * RestTask base whose connection is either given ready-made by package-internal code or built as a
 * DirectSslConnection from a certificate.
 */
package com.obsatro.mydrive.tomtomservices.tasks.request.be;

import com.obsatro.mydrive.connections.connection.AbstractHttpConnection;
import com.obsatro.mydrive.connections.connection.DirectSslConnection;
import com.obsatro.mydrive.connections.tasks.request.RestTask;

import java.security.cert.Certificate;

public abstract class BackEndSecureTask extends RestTask {

	BackEndSecureTask(AbstractHttpConnection http) {
		super(http);
	}

	/**
	 * Each task made this way gets a new connection bound to the given certificate.
	 */
	protected BackEndSecureTask(Certificate certificate) {
		this(createBackEndConnection(certificate));
	}

	private static AbstractHttpConnection createBackEndConnection(Certificate certificate) {
		return new DirectSslConnection(certificate);
	}

}
