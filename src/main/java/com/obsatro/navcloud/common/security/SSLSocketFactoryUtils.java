package com.obsatro.navcloud.common.security;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Creates TLS socket factories.
 */
public final class SSLSocketFactoryUtils {

    private SSLSocketFactoryUtils() {
    }

    /**
     * @param trustManager decides which server certificates are trusted.
     * @return a TLS socket factory using it.
     * @throws IllegalStateException when TLS is not available.
     */
    public static SSLSocketFactory createSSLSocketFactory(TrustManager trustManager) {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trustManager }, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot initialize TLS", e);
        }
    }
}
