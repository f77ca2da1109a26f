/*
 * Opens HttpURLConnections through a SOCKS proxy at the address given to the constructor. An
 * IOException while opening is logged as a warning and turned into absent. A public static flag
 * shared by all instances can switch every later open to a direct connection.
 */
package com.obsatro.mydrive.connections.connection;

import com.google.common.base.Optional;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Handler for a http request: proxies them using the proposed OS stock functionality.
 *
 */
@Log(tag = "SocksConnection")
public class SocksConnection extends AbstractHttpConnection {
    /**
     * Mutable static with no synchronization. It is read on each open, so setting it affects
     * connections opened afterwards by every instance.
     */
    public static boolean IGNORE_SOCKS_FOR_TESTING = false;

    private final InetSocketAddress mProxyAddress;


    public SocksConnection(final InetSocketAddress proxy) {
        super();
        mProxyAddress = proxy;
    }

    @Override
    protected Optional<HttpURLConnection> openConnection(final URL url) {
        final Optional<HttpURLConnection> connection;
        try {
            connection = Optional.of(openProxyConnection(url));
        } catch (final IOException e) {
            Logger.w(e, "Could not open httpurlconnection through proxy");
            return Optional.absent();
        }
        return connection;
    }

    private HttpURLConnection openProxyConnection(final URL url) throws IOException {
        HttpURLConnection connection;
        if (IGNORE_SOCKS_FOR_TESTING) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            // openConnection(proxy) does not connect yet, so an unreachable proxy shows up later,
            // when the caller connects or sends the request.
            final Proxy socksproxy = new Proxy(Proxy.Type.SOCKS, mProxyAddress);
            connection = (HttpURLConnection) url.openConnection(socksproxy);
        }
        return connection;
    }
}
