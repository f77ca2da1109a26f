package com.obsatro.navcloud.common;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Helpers for {@link HttpURLConnection}.
 */
public final class HttpUrlConnectionSupport {

    private HttpUrlConnectionSupport() {
    }

    /**
     * Returns the response code. Some {@link HttpURLConnection} implementations throw an {@link IOException} on a
     * 401 answer that has no authentication challenge; the code is then read again, once the connection has
     * recorded the response.
     *
     * @param connection the connection, request sent.
     * @return the HTTP response code.
     * @throws IOException when there is no response.
     */
    public static int retrieveResponseCode(HttpURLConnection connection) throws IOException {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            final int code = connection.getResponseCode();
            if (code == -1) {
                throw e;
            }
            return code;
        }
    }
}
