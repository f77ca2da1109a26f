/*
 * Opens a direct connection through the parent class and, when the result is an
 * HttpsURLConnection, sets on it a socket factory from a new TLS context whose only trust manager
 * is a CustomTrustManager built over the certificate given to the constructor. If that context
 * cannot be built, the connection is disconnected and absent is returned instead, so the caller
 * gets no connection rather than one using the platform's default trust. Plain http connections
 * pass through unchanged. A public static variant builds the same kind of context for any
 * certificate and throws its failures instead of logging them.
 */
package com.obsatro.mydrive.connections.connection;

import com.google.common.base.Optional;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Handler for a direct http(s) request: doesn't go through the proxy but will connect directly to
 * any server. This version uses the stock api provided by the Android OS.
 *
 */
@Log(tag = "BackEndConnection")
public class DirectSslConnection extends DirectConnection {
    private static final boolean DISABLE_SSL_FOR_TESTING = false;

    /**
     * Verifier that returns true for every host name and session, so any connection given it
     * accepts whatever host it reaches.
     */
    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            return true;
        }
    };

    /**
     * The single certificate placed in the trust set of each context that initializeSslContext()
     * builds.
     */
    private final Certificate mCertificate;

    /**
     * Builds a TLS context whose trust manager reports no accepted issuers and whose check methods
     * have empty bodies, then installs its socket factory as the process-wide default for
     * HttpsURLConnection. That changes every later connection that does not set its own factory.
     * Any failure is only logged, and the previous default stays in place.
     */
    private static void trustAllHosts() {
        // Honor self-signed certificates
        final TrustManager[] trustAllCerts = new TrustManager[]{ new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
            }
        } };
        // Install the all-trusting trust manager
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (final Exception e) {
            Logger.e(e, "Error initializing trust manager");
        }
    }


    public DirectSslConnection(final Certificate certificate) {
        super();
        mCertificate = certificate;
    }

    @Override
    protected Optional<HttpURLConnection> openConnection(final URL url) {
        // The parent uses url.openConnection(); with the stock handlers an https URL yields an
        // HttpsURLConnection and an http URL a plain one, which is what decides the branch below.
        final Optional<HttpURLConnection> connection = super.openConnection(url);
        if (canApplySsl(connection)) {
            // A new context is built on every call; none is cached between connections.
            final Optional<SSLContext> context = initializeSslContext();
            if (!context.isPresent()) {
                // Releases the connection that was just opened, so absent reaches the caller
                // instead of an https connection left on default trust.
                connection.get().disconnect();
                return Optional.absent();
            }
            initConnectionWithSslContext(context.get(), connection.get());
        }
        return connection;
    }

    /**
     * Checks presence first, so the get() inside isSslConnection is never called on an absent
     * value.
     */
    private boolean canApplySsl(final Optional<HttpURLConnection> connection) {
        return connection.isPresent() && isSslConnection(connection);
    }

    /**
     * Unlike openConnection, this leaves the connection unchanged when the context cannot be
     * built. It needs a present https connection, because it calls get() and the cast without any
     * checks.
     */
    private void applySslOnConnection(final Optional<HttpURLConnection> connection) {
        final Optional<SSLContext> context = initializeSslContext();
        if (context.isPresent()) {
            initConnectionWithSslContext(context.get(), connection.get());
        }
    }

    private boolean isSslConnection(final Optional<HttpURLConnection> connection) {
        return connection.get() instanceof HttpsURLConnection;
    }

    /**
     * The cast relies on the caller having checked isSslConnection. The factory is only used when
     * the connection is made, so it is set right after opening and before any request is sent.
     */
    private void initConnectionWithSslContext(final SSLContext context,
            final HttpURLConnection connection) {
        final HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
        sslConnection.setSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Every failure, including runtime exceptions from CustomTrustManager that the last catch
     * takes, is logged and turned into absent rather than thrown.
     */
    private Optional<SSLContext> initializeSslContext() {
        Optional<SSLContext> context = Optional.absent();
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            final Set<Certificate> certificates = new HashSet<Certificate>(
                    Collections.singletonList(mCertificate));
            final X509TrustManager[] trustManagers = new X509TrustManager[]{ new CustomTrustManager(
                    certificates) };
            // Passing null for the key managers and the random source leaves both to the
            // provider's defaults, so no client certificate is set here.
            sslContext.init(null, trustManagers, null);
            context = Optional.of(sslContext);
        } catch (final CustomTrustManager.TrustManagerInitializationException e) {
            // Leave the context absent.
            Logger.e(e, "Error initializing trust manager");
        } catch (final NoSuchAlgorithmException e) {
            Logger.e(e, "Error initializing SSL context");
        } catch (final KeyManagementException e) {
            Logger.e(e, "Error initializing SSL context");
        } catch (final Exception e) {
            Logger.e(e, "Error initializing SSL context");
        }
        return context;
    }

    /**
     * Builds the same context as the instance method, but for any certificate. It propagates the
     * checked exceptions to the caller instead of logging them.
     */
    public static SSLContext initializeSslContext(final Certificate certificate)
            throws NoSuchAlgorithmException, CustomTrustManager.TrustManagerInitializationException,
            KeyManagementException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        final Set<Certificate> certificates = new HashSet<Certificate>(
                Collections.singletonList(certificate));
        final X509TrustManager[] trustManagers = new X509TrustManager[]{ new CustomTrustManager(
                certificates) };
        sslContext.init(null, trustManagers, null);
        return sslContext;
    }
}
