/*
 * Describes one NavCloud server: its API and streaming URLs plus the public keys its TLS
 * certificates are pinned to. It builds clients and TLS sockets from these. The factory methods
 * pass either the defaults or caller values to the constructor, which validates them and stores
 * the keys as an immutable set. getSSLContext builds, once per instance, a TLS context whose only
 * trust manager checks the pins, and getSSLSocketFactory caches a socket factory taken from that
 * context.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.obsatro.navcloud.client.security.NavCloudServerData;
import com.obsatro.navcloud.client.security.PinningTrustManager;
import com.obsatro.navcloud.common.HttpsURLConnectionFactory;
import com.obsatro.navcloud.common.security.SubjectPublicKeyInfo;

import java.io.Serializable;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A NavCloud server, its URLs and the authorities pinned for it.
 */
@ParametersAreNonnullByDefault
public final class NavCloudServer implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LoggerFactory.getLogger(NavCloudServer.class);



  public static NavCloudServer createNavCloudServer() {
    // The default pin set is copied into an array to fit the varargs constructor.
    ImmutableSet<X509EncodedKeySpec> pins = NavCloudServerData.DEFAULT_NAVCLOUD_PINS;
    return new NavCloudServer(
        NavCloudServerData.DEFAULT_NAVCLOUD_SERVER_URL, NavCloudServerData.DEFAULT_NAVCLOUD_STREAMING_URL,
        pins.toArray(new X509EncodedKeySpec[pins.size()]));
  }

  public static NavCloudServer createNavCloudServer(
      URL serverUrl, URL streamingUrl, X509EncodedKeySpec... pinnedAuthorities) {
    return new NavCloudServer(serverUrl, streamingUrl, pinnedAuthorities);
  }

  /**
   * Transient, so these are null after Java deserialization and are rebuilt on first use.
   */
  private transient SSLContext sslContext;

  private transient SSLSocketFactory sslSocketFactory;

  /**
   * URL of this server.
   */
  private final URL serverUrl;

  /**
   * URL of the Streaming NavCloud.
   */
  private final URL streamingUrl;

  /**
   * Authorities that will be pinned against.
   */
  private final ImmutableSet<SubjectPublicKeyInfo> pinnedAuthorities;

  protected NavCloudServer(URL serverUrl, URL streamingUrl, X509EncodedKeySpec... pinnedAuthorities) {
    this.serverUrl = Preconditions.checkNotNull(serverUrl);
    this.streamingUrl = Preconditions.checkNotNull(streamingUrl);
    // Plain HTTP servers may have no pins, but an HTTPS server URL needs at least one; for
    // example, an https URL with an empty array throws IllegalArgumentException. Only the server
    // URL is checked, not the streaming URL.
    Preconditions.checkArgument(
        !HttpsURLConnectionFactory.isSecure(serverUrl) || pinnedAuthorities.length > 0,
        "At least one pinned authority must be supplied when using HTTPS");
    // Each key spec becomes a SubjectPublicKeyInfo, and duplicate keys collapse into one entry of
    // the set.
    this.pinnedAuthorities = setOfEncodedKeys(Preconditions.checkNotNull(pinnedAuthorities));
  }

  URL getStreamingUrl() {
    return streamingUrl;
  }

  /**
   * Returns the URL of this instance.
   */
  public URL getServerUrl() {
    return serverUrl;
  }


  @Deprecated
  public NavCloudClient createClient(
      String applicationIdentifier, Certificate certificate, boolean useApacheClient) {
    // The certificate argument is not used; a plain config is built from the identifier and the
    // Apache flag.
    LOGGER.warn("createClient method with separate parameters is deprecated, please use ClientConfig based method. Falling back to plain client");
    return createClient(ClientConfig.plain(applicationIdentifier, useApacheClient));
  }

  public NavCloudClient createClient(ClientConfig clientConfig) {
    // A config reporting isSecure must be a ClientConfig.SecureConfig, or the cast throws
    // ClassCastException.
    return clientConfig.isSecure() ? new SecureNavCloudClient(this, (ClientConfig.SecureConfig) clientConfig) : new NavCloudClient(this, clientConfig);
  }

  public SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException {
    // Reads the field once into a local, so the null check and the returned value use the same
    // reference.
    SSLSocketFactory sslSocketFactory = this.sslSocketFactory;
    if (sslSocketFactory == null) {
      sslSocketFactory = getSSLContext().getSocketFactory();
      this.sslSocketFactory = sslSocketFactory;
    }
    return sslSocketFactory;
  }

  public SSLContext getSSLContext() throws GeneralSecurityException {

    if (sslContext == null) {
      // A server built for HTTP with no pins fails here with IllegalStateException instead of
      // getting a context without pin checks.
      Preconditions.checkState(!pinnedAuthorities.isEmpty(), "Cannot request SSL socket factory; no pinned authorities.");
      TrustManager[] trustManagers = { PinningTrustManager.create(pinnedAuthorities) };
      sslContext = SSLContext.getInstance("TLS");
      // Passing null key managers and a null random source makes the JSSE defaults apply; the
      // pinning trust manager is the only trust manager installed.
      sslContext.init(null, trustManagers, null);
    }
    return sslContext;
  }



  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("serverUrl", serverUrl).add("pinnedAuthorities", pinnedAuthorities.size()).toString();
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(getFields());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NavCloudServer && equals((NavCloudServer) o);
  }

  public boolean equals(@Nullable NavCloudServer other) {
    return other != null && Arrays.equals(getFields(), other.getFields());
  }

  /**
   * Fields used by equals and hashCode; streamingUrl is left out, so servers that differ only in
   * their streaming URL are equal and hash alike.
   */
  private Serializable[] getFields() {
    return new Serializable[] { serverUrl, pinnedAuthorities };
  }

  private static ImmutableSet<SubjectPublicKeyInfo> setOfEncodedKeys(X509EncodedKeySpec[] keys) {
    ImmutableSet.Builder<SubjectPublicKeyInfo> builder = ImmutableSet.builder();
    for (X509EncodedKeySpec key : keys) {
      builder.add(SubjectPublicKeyInfo.valueOf(key));
    }
    return builder.build();
  }

  public void initializeElapsedTimeProvider(ElapsedTimeProvider elapsedTimeProvider) {
    // The holder is called through its class, so the provider is not stored on this server
    // instance.
    ElapsedTimeProviderHolder.initialize(elapsedTimeProvider);

  }
}
