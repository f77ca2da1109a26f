/*
 * Sends an HttpRequest through a connection the subclass opens and turns the answer into an
 * HttpReply. execute() asks openConnection for the connection. prepare() copies method, timeouts,
 * content type, headers and session cookies onto it, and any body is written as UTF-8. readReply()
 * then collects status, server date, body and Set-Cookie values. Any IOException along the way is
 * logged and turned into an absent result. Once a connection was opened it is disconnected on
 * every path.
 */
package com.obsatro.mydrive.connections.connection;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.obsatro.mydrive.connections.connection.http.HttpHeader;
import com.obsatro.mydrive.connections.connection.http.HttpReply;
import com.obsatro.mydrive.connections.connection.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Runs a {@link HttpRequest} over a {@link HttpURLConnection} opened by the subclass and turns
 * the answer into a {@link HttpReply}: status, body, server date and the cookies set.
 */
@Log(tag = "AbstractHttpConnection")
public abstract class AbstractHttpConnection {

    private static final Charset UTF8 = Charset.forName(HttpHeader.HTTP_CHARSET_UTF8);

    public AbstractHttpConnection() {
        super();
    }

    /**
     * An absent result makes execute() give up without sending anything.
     */
    protected abstract Optional<HttpURLConnection> openConnection(URL url);

    /**
     * Executes the request.
     *
     * @param request the request to send
     * @return the reply, absent when no connection could be made or it broke off
     */
    public Optional<HttpReply> execute(final HttpRequest request) {
        final Optional<HttpURLConnection> connection = openConnection(request.url);
        if (!connection.isPresent()) {
            return Optional.absent();
        }
        final HttpURLConnection conn = connection.get();
        try {
            prepare(conn, request);
            // setDoOutput has to come before getOutputStream, which HttpURLConnection otherwise
            // refuses. The stream is closed in finally, so a failed write does not leave it open.
            if (request.requestBody.isPresent()) {
                conn.setDoOutput(true);
                final OutputStream out = conn.getOutputStream();
                try {
                    out.write(request.requestBody.get().getBytes(UTF8));
                } finally {
                    out.close();
                }
            }
            return Optional.of(readReply(conn));
        } catch (final IOException e) {
            Logger.w(e, "Request to %s failed", request.url);
            return Optional.absent();
        } finally {
            // Runs on success and on IOException alike, after readReply has already read the whole
            // body into memory.
            conn.disconnect();
        }
    }

    private static void prepare(final HttpURLConnection conn, final HttpRequest request) throws IOException {
        conn.setRequestMethod(request.method.name());
        // Redirects are not followed, so a 3xx status reaches the caller as its own reply code;
        // caching is off, so no cached response is used.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        // Connect and read timeouts get the same value; without one the connection's defaults
        // apply.
        if (request.timeoutMillis.isPresent()) {
            conn.setConnectTimeout(request.timeoutMillis.get());
            conn.setReadTimeout(request.timeoutMillis.get());
        }
        if (request.contentType.isPresent()) {
            // The charset parameter is always appended to the content type. Because
            // setRequestProperty overwrites, a Content-Type entry in request.headers, applied
            // below, replaces this value.
            conn.setRequestProperty(HttpHeader.HTTP_CONTENTTYPE, request.contentType.get() + "; "
                    + HttpHeader.HTTP_CHARSET + "=" + HttpHeader.HTTP_CHARSET_UTF8);
        }
        if (request.headers.isPresent()) {
            for (final Map.Entry<String, String> header : request.headers.get().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Only name=value of each cookie is sent, joined by "; ". For example, cookies a=1 and b=2
        // give "a=1; b=2", and attributes such as path or expiry are dropped. An empty cookie list
        // sends no Cookie header.
        if (request.session.isPresent() && !request.session.get().getCookies().isEmpty()) {
            final List<String> cookies = new ArrayList<String>();
            for (final HttpCookie cookie : request.session.get().getCookies()) {
                cookies.add(cookie.getName() + "=" + cookie.getValue());
            }
            conn.setRequestProperty(HttpHeader.HTTP_PARAM_COOKIE, Joiner.on("; ").join(cookies));
        }
    }

    private static HttpReply readReply(final HttpURLConnection conn) throws IOException {
        final int code = conn.getResponseCode();
        // getHeaderFieldDate returns the default 0 when the Date header is missing or cannot be
        // parsed, and 0 is then treated as no server date.
        final long date = conn.getHeaderFieldDate("Date", 0);
        final Optional<Date> serverDate = date > 0 ? Optional.of(new Date(date)) : Optional.<Date>absent();
        final HttpReply reply = new HttpReply(code, conn.getContentEncoding(), serverDate);

        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them. getErrorStream may return null, for instance when there is no body.
        final InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream()
                : conn.getInputStream();
        final String body = in == null ? null : readAll(in);
        // The length given is the number of chars in the decoded string, not bytes. Without a
        // stream the reply gets length 0 and a null body.
        reply.setData(body == null ? 0 : body.length(), body);

        final List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        // Header names are compared ignoring case. The status line's entry has a null key, for
        // which equalsIgnoreCase simply returns false. One header value may hold several cookies,
        // and HttpCookie.parse adds them all.
        for (final Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (final String value : header.getValue()) {
                    cookies.addAll(HttpCookie.parse(value));
                }
            }
        }
        reply.setCookies(cookies);
        return reply;
    }

    /**
     * Reads to end of stream in 4096-byte chunks and decodes all bytes at once as UTF-8. Decoding
     * at the end keeps multi-byte characters that straddle two chunks intact. The stream is closed
     * whether reading succeeds or throws.
     */
    private static String readAll(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}
