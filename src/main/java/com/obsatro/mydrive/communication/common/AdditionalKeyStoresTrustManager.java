/*
 * Trusts what the platform default trust store or any of the given extra key stores trusts, by
 * holding one X509TrustManager list built from all of them. Server certificates pass if any
 * manager in the list accepts the chain. Client certificates take one of two paths. On the server
 * side, the leaf certificate's common name must equal the device id from the sticky
 * ApplinkDeviceId event on the default EventBus, and the accepted certificate is kept for
 * getClientCertificate. Otherwise the check goes to the first, default, manager.
 */
package com.obsatro.mydrive.communication.common;

import com.obsatro.mydrive.communication.common.events.ApplinkDeviceId;
import com.obsatro.mydrive.communication.helpers.CertificateHelper;

import de.greenrobot.event.EventBus;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nl.sylevia.commons.logging.Logger;

public class AdditionalKeyStoresTrustManager implements X509TrustManager {

    /**
     * Order matters: the platform default managers come first, so index 0 is a default manager
     * used by the non-server client check.
     */
    protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();
    private final boolean mIsServerSide;
    /**
     * Set only after a server-side client check passes; null until then.
     */
    private X509Certificate mX509CertificateClient;

    public AdditionalKeyStoresTrustManager(final boolean isServerSide,
            final KeyStore... additionalKeyStores) {
        mIsServerSide = isServerSide;
        setKeyStores(additionalKeyStores);
    }

    /**
     * Function to set the additional keystores.
     *
     * @param additionalKeyStores the keystores to add
     */
    public void setKeyStores(final KeyStore... additionalKeyStores) {
        // Each call replaces every earlier manager rather than adding to them.
        x509TrustManagers.clear();
        ArrayList<TrustManagerFactory> factories = new ArrayList<>();

        try {
            final TrustManagerFactory original = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // store.
            original.init((KeyStore) null);
            factories.add(original);

            for (KeyStore keyStore : additionalKeyStores) {
                final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                additionalCerts.init(keyStore);
                factories.add(additionalCerts);
            }
        } catch (Exception e) {
            // Wraps algorithm or key store failures, so the constructor fails with an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        // Use all the X509TrustManagers in the list
        for (TrustManagerFactory tmf : factories) {
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509TrustManagers.add((X509TrustManager) tm);
                }
            }
        }

        // Empty only if no factory produced an X509TrustManager, which would make every check
        // unusable.
        if (x509TrustManagers.isEmpty()) {
            throw new RuntimeException("Couldn't find any X509TrustManagers");
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, String authType)
            throws CertificateException {
        if (mIsServerSide) {
            // Rejects empty input with IllegalArgumentException rather than CertificateException.
            if (chain == null || chain.length == 0 || authType == null || authType
                    .isEmpty()) {
                throw new IllegalArgumentException("Arguments are illegal");
            }

            // Checking if the DeviceId from AppLink is equal to common name of received certificate
            String certificateName;
            try {
                // Only chain[0], the leaf certificate, is inspected.
                certificateName = CertificateHelper.getCommonName(chain[0]);
            } catch (NoCommonNameCertificateException e) {
                Logger.e(e, "No common name found in client certificate.");
                throw new CertificateException("No common name found in client certificate.");
            }
            // getStickyEvent returns the most recently posted ApplinkDeviceId, or null if none was
            // posted. A missing event, an unset id, or a different name all reject the client.
            ApplinkDeviceId applinkDeviceId = EventBus.getDefault()
                    .getStickyEvent(ApplinkDeviceId.class);
            if (applinkDeviceId == null || !applinkDeviceId.isSet() || !certificateName.equals(
                    applinkDeviceId.getDeviceId())) {
                Logger.e("Received certificate's commonName doesn't match with provided by Applink");
                throw new CertificateException(
                        "Received certificate's commonName doesn't match with provided by Applink");
            }
            mX509CertificateClient = chain[0];
        } else {
            // Index 0 is a manager from the platform default factory, so extra key stores play no
            // part in client checks on this path.
            final X509TrustManager defaultX509TrustManager = x509TrustManagers.get(0);
            defaultX509TrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, String authType)
            throws CertificateException {
        // Stops at the first manager that accepts. For example, with one extra key store holding a
        // private CA, a chain signed by that CA fails the default manager (logged as a warning)
        // and then passes the next one.
        for (X509TrustManager tm : x509TrustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                Logger.w(e, "Exception");
            }
        }
        // Reached only when every manager rejected the chain.
        throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Returns the leaf certificate kept by the last successful server-side client check, or null.
     */
    public X509Certificate getClientCertificate() {
        return mX509CertificateClient;
    }

}
