/*
 * Decides whether a TLS server's certificate chain is trusted. The chain must pass both the
 * platform trust managers, through checkSystemTrust, and a public-key pin check, through
 * checkPinning, and a subclass combines these in checkTrust. checkServerTrusted is the method TLS
 * calls, and it reports any failure from checkTrust as a CertificateException. Client chains are
 * always rejected. The accepted issuers are those of the delegate trust managers.
 */
package com.obsatro.navcloud.common.security;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.obsatro.navcloud.common.Logger;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain only when the system trusts it and one of its certificates carries a pinned public key.
 */
public abstract class BasePinningTrustManager implements X509TrustManager {

    /**
     * Pins are compared by their DER SubjectPublicKeyInfo bytes. The constructor copies both
     * collections into immutable ones, so later changes to the caller's set or list do not affect
     * this trust manager.
     */
    private final Set<SubjectPublicKeyInfo> pinnedAuthorities;
    private final List<X509TrustManager> delegateTrustManagers;

    protected BasePinningTrustManager(Set<SubjectPublicKeyInfo> pinnedAuthorities, List<X509TrustManager> delegateTrustManagers) {
        this.pinnedAuthorities = ImmutableSet.copyOf(pinnedAuthorities);
        this.delegateTrustManagers = ImmutableList.copyOf(delegateTrustManagers);
    }

    /**
     * @param keyStore the trusted certificates, or {@code null} for the system's.
     * @return the platform's trust managers.
     */
    public static TrustManager[] getSystemTrustManagers(@Nullable KeyStore keyStore) {
        try {
            // A null key store makes the factory use the platform's default trusted certificates.
            // A missing algorithm or key store failure becomes an unchecked IllegalStateException.
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No system trust managers", e);
        }
    }

    /**
     * Returning normally accepts the chain, and throwing anything rejects it.
     */
    protected abstract void checkTrust(X509Certificate[] chain, String authType) throws Throwable;

    protected abstract Logger getLogger();

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // X509TrustManager only lets this method throw CertificateException, so any other
        // Throwable is wrapped in one. A CertificateException is rethrown unchanged.
        try {
            checkTrust(chain, authType);
        } catch (CertificateException e) {
            throw e;
        } catch (Throwable t) {
            throw new CertificateException(t);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Joins the issuers of all delegates in delegate order and keeps any duplicates.
        final List<X509Certificate> issuers = new ArrayList<>();
        for (final X509TrustManager delegate : delegateTrustManagers) {
            for (final X509Certificate issuer : delegate.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
        }
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }

    /**
     * @throws CertificateException when no system trust manager trusts the chain.
     */
    protected void checkSystemTrust(X509Certificate[] chain, String authType) throws CertificateException {
        // The first delegate that accepts the chain ends the check. Each rejection is logged, and
        // the last one is thrown. With no delegates at all, this placeholder exception is thrown.
        CertificateException failure = new CertificateException("No system trust manager");
        for (final X509TrustManager delegate : delegateTrustManagers) {
            try {
                delegate.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                getLogger().warn("System trust manager rejected the chain", e);
                failure = e;
            }
        }
        throw failure;
    }

    /**
     * @throws CertificateException when no certificate of the chain carries a pinned key.
     */
    protected void checkPinning(X509Certificate[] chain) throws CertificateException {
        // A match at any position is enough, so a pinned intermediate or root counts as well as
        // the leaf. An empty chain goes straight to the exception.
        for (final X509Certificate certificate : chain) {
            if (pinnedAuthorities.contains(SubjectPublicKeyInfo.valueOf(certificate.getPublicKey()))) {
                return;
            }
        }
        throw new CertificateException("No pinned key in the certificate chain");
    }

    /**
     * @return the subject names of the chain, leaf first.
     */
    protected List<String> getChainNames(X509Certificate[] chain) {
        final List<String> names = new ArrayList<>();
        for (final X509Certificate certificate : chain) {
            names.add(certificate.getSubjectX500Principal().getName());
        }
        return names;
    }
}
