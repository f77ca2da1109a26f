/*
 * Collects query parameters in insertion order and renders them as key=value pairs joined by '&',
 * each key and value form-encoded as UTF-8.
 */
package com.obsatro.mydrive.connections.connection.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Http query string: url encoded key=value pairs joined by '&amp;'.
 */
public class HttpQueryString {
    private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

    /**
     * Adding a key that already exists replaces its value but keeps its original position. Returns
     * this so calls can be chained.
     */
    public HttpQueryString add(final String key, final String value) {
        mParameters.put(key, value);
        return this;
    }

    public boolean isEmpty() {
        return mParameters.isEmpty();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final Map.Entry<String, String> parameter : mParameters.entrySet()) {
            // The separator goes before every pair except the first. For example, add("q", "a
            // b").add("n", "1") renders as q=a+b&n=1.
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
        }
        return builder.toString();
    }

    private static String encode(final String value) {
        try {
            // A null key or value is encoded as an empty string, so add("k", null) renders as k=.
            return URLEncoder.encode(value == null ? "" : value, HttpHeader.HTTP_CHARSET_UTF8);
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
