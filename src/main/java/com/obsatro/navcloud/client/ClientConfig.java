package com.obsatro.navcloud.client;

import java.security.cert.Certificate;

/**
 * The abstract base class for {@link SecureConfig}, and {@link PlainConfig}. Instances can't be created directly; use one of
 * {@link ClientConfig#secure(String, Certificate)}, or {@link ClientConfig#plain(String)}
 * instead.
 */
public abstract class ClientConfig {

    /**
     * Path prefixes returned by getVersion: secure configurations use "/v1/s" and plain ones use
     * "/v1".
     */
    private static final String SECURE = "/v1/s";
    private static final String VERSION = "/v1";

    private final boolean secure;

    private final boolean useApacheClient;
    private final String applicationIdentifier;

    /**
     * Package-private, so callers obtain instances through the static factories, which fix the
     * secure flag per subclass.
     */
    ClientConfig(boolean secure, String applicationIdentifier, boolean useApacheClient) {
        this.secure = secure;
        this.applicationIdentifier = applicationIdentifier;
        this.useApacheClient = useApacheClient;
    }

    /**
     * Creates a new {@link SecureConfig} with the specified
     * <code>applicationIdentifier</code> and <code>certificate</code>.
     * 
     * @param applicationIdentifier
     *      the identifier of the application for which a client is being created.
     * @param certificate
     *      the trusted client certificate to use for securely communicating with NavCloud.
     * @return a {@link SecureConfig} instance which can be used to create a NavCloud client.
     */
    public static ClientConfig secure(String applicationIdentifier, Certificate certificate) {
        // The Apache client is off by default, so the HttpUrlConnection path is used.
        return new SecureConfig(applicationIdentifier, certificate, false);
    }

    /**
     * Creates a new {@link SecureConfig} with the specified
     * <code>applicationIdentifier</code> and <code>certificate</code>.
     * 
     * @param applicationIdentifier
     *      the identifier of the application for which a client is being created.
     * @param certificate
     *      the trusted client certificate to use for securely communicating with NavCloud.
     * @param useApacheClient
     *      use the Apache Client instead of the default HttpUrlConnection.
     * @return a {@link SecureConfig} instance which can be used to create a NavCloud client.
     */
    public static ClientConfig secure(String applicationIdentifier, Certificate certificate, boolean useApacheClient) {
        return new SecureConfig(applicationIdentifier, certificate, useApacheClient);
    }

    /**
     * Creates a new {@link PlainConfig} with the specified <code>applicationIdentifier</code>.
     *
     * @param applicationIdentifier
     *      the identifier of the application for which a client is being created.
     *
     * @return a {@link PlainConfig} instance which can be used to create a NavCloud client.
     */
    public static ClientConfig plain(String applicationIdentifier) {
        // The Apache client is off by default, as in the secure factory without the flag.
        return new PlainConfig(applicationIdentifier, false);
    }

    /**
     * Creates a new {@link PlainConfig} with the specified <code>applicationIdentifier</code>.
     *
     * @param applicationIdentifier
     *      the identifier of the application for which a client is being created.
     * @param useApacheClient
     *      use the Apache Client instead of the default HttpUrlConnection.
     * @return a {@link PlainConfig} instance which can be used to create a NavCloud client.
     */
    public static ClientConfig plain(String applicationIdentifier, boolean useApacheClient) {
        return new PlainConfig(applicationIdentifier, useApacheClient);
    }

    /**
     * Whether the configuration instructs to use a secure connection.
     *
     * @return Whether the configuration instructs to use a secure connection.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Returns the URL version.
     *
     * @return The URL version.
     */
    public String getVersion() {
        // Example: a config from secure(...) returns "/v1/s" and one from plain(...) returns
        // "/v1".
        return secure ? SECURE : VERSION;
    }

    /**
     * Whether the Apache Client should be used instead of the default HttpUrlConnection.
     *
     * @return whether the Apache Client should be used.
     */
    public boolean getUseApacheClient() {
        return useApacheClient;
    }

    /**
     * Gets the identifier for the client application.
     *
     * @return the identifier for the client application.
     */
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    /**
     * Plain configuration: the secure flag is always false and no certificate is held.
     */
    static class PlainConfig extends ClientConfig {
        PlainConfig(final String applicationIdentifier, final boolean useApacheClient) {
            super(false, applicationIdentifier, useApacheClient);
        }
    }

    /**
     * Secure configuration: isSecure is always true and the certificate travels with the config.
     */
    static class SecureConfig extends ClientConfig {

        private final Certificate certificate;

        SecureConfig(String applicationIdentifier, Certificate certificate, boolean useApacheClient) {
            super(true, applicationIdentifier, useApacheClient);
            this.certificate = certificate;
        }

        /**
         * ClientConfig has no certificate getter, so callers must hold a SecureConfig to reach it.
         */
        public Certificate getCertificate() {
            return certificate;
        }

    }
}
