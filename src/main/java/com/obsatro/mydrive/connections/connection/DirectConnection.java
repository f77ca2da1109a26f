package com.obsatro.mydrive.connections.connection;

import com.google.common.base.Optional;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Handler for a direct http request: doesn't go through the proxy but connects directly to any
 * server. This version uses the stock api provided by the android OS.
 *
 */
@Log(tag = "DirectConnection")
public class DirectConnection extends AbstractHttpConnection {

    /**
     * Failures are logged and returned as absent rather than thrown, so callers must check
     * isPresent before use.
     */
    @Override
    protected Optional<HttpURLConnection> openConnection(final URL url) {
        final Optional<HttpURLConnection> connection;
        try {
            // URL.openConnection only creates the connection object; nothing is sent until it is
            // connected or read.
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = Optional.of(conn);
        } catch (final IOException e) {
            Logger.w(e, "Could not open direct http connection");
            return Optional.absent();
        }
        return connection;
    }

}
