package com.obsatro.mydrive.connections.connection.http;

import com.google.common.base.Preconditions;

/**
 * Http file representation.
 */
public class HttpFile {
    private final String mPath;
    private final HttpQueryString mQueryString;

    /**
     * Instantiates a new HttpFile with name and query string.
     * @param path name, i.e. index.html
     * @param queryString query string
     */
    public HttpFile(final String path, final HttpQueryString queryString) {
        super();
        // Both parts are required; toString calls the query string without a null check.
        Preconditions.checkArgument(path != null);
        Preconditions.checkArgument(queryString != null);
        mPath = path;
        mQueryString = queryString;
    }

    /**
     * Instantiates a new HttpFile with specified name and empty parameters.
     * @param path name, i.e. index.html
     */
    public HttpFile(final String path) {
        this(path, new HttpQueryString());
    }

    public String getPath() {
        return mPath;
    }

    public HttpQueryString getQueryString() {
        return mQueryString;
    }

    @Override
    public String toString() {
        // The '?' is added only for a non-empty query. For example, "index.html" with a query
        // printing "a=1" gives "index.html?a=1", and with an empty query it gives just
        // "index.html".
        return !mQueryString.isEmpty() ? String.format("%s?%s", mPath, mQueryString.toString())
                : mPath;
    }

}
