package com.obsatro.mydrive.connections.connection.http;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.net.URL;
import java.util.HashMap;

/**
 * Http request strucuture.
 */
public class HttpRequest {
    /**
     * the url for a request
     */
    public URL url = null;
    /**
     * the http method for a request
     */
    public HttpMethod method = HttpMethod.GET;
    /**
     * the body that will be sent with the request
     */
    @SuppressWarnings("CPD-START")
    public Optional<String> requestBody = Optional.absent();
    /**
     * the cookie for the request
     */
    public Optional<HttpSession> session = Optional.absent();
    /**
     * the content-type for the request
     */
    public Optional<String> contentType = Optional.absent(); // @CPD-END
    /**
     * the timeout for the request
     */
    public Optional<Integer> timeoutMillis = Optional.absent();

    /**
     * the http headers for the request
     */
    public Optional<HashMap<String, String>> headers = Optional.absent();

    @Override
    public String toString() {
        return "HttpRequest [url=" + url + ", method=" + method + ", requestBody=" + requestBody +
                ", session="
                + session + ", contentType=" + contentType + ", timeoutMillis=" + timeoutMillis +
                " headers=" + Joiner.on(';')
                .join(headers.isPresent() ? headers.get().values() : headers.asSet()) + "]";
    }
}
