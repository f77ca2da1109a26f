/*
 * Base for request tasks that send an HttpRequest over a shared AbstractHttpConnection, and that
 * build request paths from an HttpFile.
 */
package com.obsatro.mydrive.connections.tasks.request;

import com.google.common.base.Optional;
import com.obsatro.mydrive.connections.connection.AbstractHttpConnection;
import com.obsatro.mydrive.connections.connection.http.HttpFile;
import com.obsatro.mydrive.connections.connection.http.HttpReply;
import com.obsatro.mydrive.connections.connection.http.HttpRequest;

public abstract class RestTask {

    private final AbstractHttpConnection mConnection;

    protected RestTask(final AbstractHttpConnection httpConnection) {
        mConnection = httpConnection;
    }

    /**
     * Delegates to the connection given at construction; an absent Optional comes back from the
     * connection itself, not from this class.
     */
    protected final Optional<HttpReply> execute(final HttpRequest request) {
        return mConnection.execute(request);
    }

    /**
     * Creates a file path from a HttpFile.
     *
     * @param httpFile HttpFile to parse
     * @return String containing file path + query string
     */
    protected static String createFileString(final HttpFile httpFile) {
        String fileString;

        if (httpFile.getQueryString().isEmpty()) {
            fileString = httpFile.getPath();
        } else {
            // The query is appended after a single '?', so the query string is expected to contain
            // no leading '?' of its own.
            fileString = httpFile.getPath() + "?" + httpFile.getQueryString().toString();
        }

        // A leading slash is added only when missing. For example, path "files/a" with query "x=1"
        // gives "/files/a?x=1". An empty path with an empty query stays "".
        if (!fileString.isEmpty() && fileString.charAt(0) != '/') {
            fileString = "/" + fileString;
        }

        return fileString;
    }
}
