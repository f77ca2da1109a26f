/*
 * Builds on the parent factory so that every connection it returns is an HttpsURLConnection using
 * the socket factory given at construction; a null factory or a non-https URL is rejected with an
 * exception.
 */
package com.obsatro.navcloud.common;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates HttpsURLConnections for secure (https) URLs.
 * The connection will have the given SocketFactory set; non-secure URLs are rejected.
 *
 */
@ParametersAreNonnullByDefault
public class HttpsURLConnectionFactory extends HttpURLConnectionFactory {
    private final SSLSocketFactory socketFactory;

    public HttpsURLConnectionFactory(SSLSocketFactory socketFactory) {
        if (socketFactory == null) {
            throw new NullPointerException("SocketFactory cannot be null");
        }
        this.socketFactory = socketFactory;
    }

    public static boolean isSecure(URL url) {
        final String protoStr = url.getProtocol();
        // The scheme is lowercased with Locale.ROOT, so HTTPS and https both count as secure
        // whatever the default locale is.
        return protoStr != null && "https".equals(protoStr.toLowerCase(Locale.ROOT));
    }

    @Override
    public HttpsURLConnection createConnection(URL url) throws IOException {
        if (!isSecure(url)) {
            throw new IllegalArgumentException("URL must be secure");
        }
        
        HttpsURLConnection conn = (HttpsURLConnection)super.createConnection(url);
        // This is set before the connection is used, so the TLS handshake goes through the given
        // factory.
        conn.setSSLSocketFactory(socketFactory);
        return conn;
    }
}
