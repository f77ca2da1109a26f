package com.obsatro.navcloud.client;

import java.net.URL;
import java.security.spec.X509EncodedKeySpec;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deprecated shim. Every call logs a warning and delegates to NavCloudServer's static factories.
 */
@Deprecated
@ParametersAreNonnullByDefault
public final class NavCloudServerFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(NavCloudServerFactory.class);

  /**
   * Gets the default NavCloud server instance.
   *
   * @return the default server.
   */
  @Deprecated
  public static NavCloudServer createDefaultNavCloudServer() {
    // The warning is logged on each call, not once.
    LOGGER.warn("{} is deprecated and will be removed in future versions", NavCloudServerFactory.class);
    return NavCloudServer.createNavCloudServer();
  }

  /**
   * Creates an instance of a NavCloud server with custom parameters.
   *
   * @param serverUrl
   *          the url to the server.
   * @param streamingUrl
   *          the url to the server that will be used for streaming GPS data.
   * @param pinnedAuthorities
   *          the public keys of the authorities that will be pinned against.
   * @return an instance of NavCloudServer
   */
  @Deprecated
  public static NavCloudServer createNavCloudServer(
      URL serverUrl, URL streamingUrl, X509EncodedKeySpec... pinnedAuthorities) {
    LOGGER.warn("{} is deprecated and will be removed in future versions", NavCloudServerFactory.class);
    return NavCloudServer.createNavCloudServer(serverUrl, streamingUrl, pinnedAuthorities);
  }

  /**
   * No instances; the class has only static members.
   */
  private NavCloudServerFactory() {
  }
}
