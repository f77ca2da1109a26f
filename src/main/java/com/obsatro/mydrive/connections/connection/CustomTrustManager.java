/*
 * Builds an in-memory key store from the given certificates and has the platform's default
 * TrustManagerFactory turn it into trust managers. All three X509TrustManager checks are then
 * delegated to the first X509 manager found. Any failure while building becomes a
 * TrustManagerInitializationException, so a constructed instance always has a delegate.
 */
package com.obsatro.mydrive.connections.connection;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts server chains ending in one of the given certificates.
 */
public class CustomTrustManager implements X509TrustManager {

    private final X509TrustManager mTrustManager;

    public CustomTrustManager(final Set<Certificate> certificates) throws TrustManagerInitializationException {
        try {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and null password creates an empty store, which must
            // happen before entries can be added.
            keyStore.load(null, null);
            // The aliases ca0, ca1 and so on only have to be unique within this store; their order
            // follows the set's iteration order.
            int index = 0;
            for (final Certificate certificate : certificates) {
                keyStore.setCertificateEntry("ca" + index++, certificate);
            }
            final TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            // Only the given certificates become trust anchors, not the system's CAs, so a server
            // chain ending elsewhere makes checkServerTrusted throw CertificateException.
            mTrustManager = findX509TrustManager(factory.getTrustManagers());
        } catch (final Exception e) {
            throw new TrustManagerInitializationException(e);
        }
    }

    private static X509TrustManager findX509TrustManager(final TrustManager[] trustManagers)
            throws TrustManagerInitializationException {
        for (final TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new TrustManagerInitializationException(new IllegalStateException("No X509TrustManager"));
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        mTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        mTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mTrustManager.getAcceptedIssuers();
    }

    /**
     * Thrown when the trust store for the given certificates cannot be built.
     */
    public static class TrustManagerInitializationException extends Exception {
        public TrustManagerInitializationException(final Throwable cause) {
            super(cause);
        }
    }
}
