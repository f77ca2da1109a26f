package com.obsatro.mydrive.connections.connection.http;

/**
 * Wrapper class for the supported http methods: GET PUT POST DELETE HEAD OPTIONS.
 */
public enum HttpMethod {
    GET,
    PUT,
    POST,
    DELETE,
    HEAD,
    OPTIONS;

    /**
     * Parses and returns the provided method
     * @param method the method to parse
     * @return the parsed method. If the method is invalid, you'll receive a null
     */
    public static HttpMethod of(final String method) {
        // Matching ignores case, so "get" and "Get" both yield GET. A null or unknown name falls
        // through to null, which callers must handle.
        for (final HttpMethod value : values()) {
            if (value.toString().equalsIgnoreCase(method)) {
                return value;
            }
        }
        return null;
    }
}
