/*
 * Opens connections for any URL; the shared INSTANCE serves callers that need no TLS setup, and
 * subclasses override createConnection to adjust the connection.
 */
package com.obsatro.navcloud.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Creates HttpURLConnections for the target URL
 *
 */
@ParametersAreNonnullByDefault
public class HttpURLConnectionFactory {
    public static final HttpURLConnectionFactory INSTANCE = new HttpURLConnectionFactory();
    
    protected HttpURLConnectionFactory() {
    }

    public HttpURLConnection createConnection(URL url) throws IOException {
        // The cast throws ClassCastException for schemes whose connection is not HTTP-based.
        return (HttpURLConnection)url.openConnection();
    }
}
