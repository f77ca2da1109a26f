/*
 * Checked certificate exception carrying only a detail message;
 * KeyStoreManager.isClientCertificateTrusted declares it.
 */
package com.obsatro.mydrive.communication.common;

import java.security.cert.CertificateException;

public class NoCommonNameCertificateException extends CertificateException {

    public NoCommonNameCertificateException(String detailMessage) {
        super(detailMessage);
    }
}
