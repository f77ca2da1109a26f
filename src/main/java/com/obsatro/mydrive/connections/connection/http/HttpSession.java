package com.obsatro.mydrive.connections.connection.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * Http session representing session memory (cookies) of a connection.
 */
public class HttpSession {
    private List<HttpCookie> mCookies;
    private String mHost;

    /**
     * Instantiates a new HttpSession with specified cookies and host.
     * @param cookies cookies
     * @param host host including protocol, i.e. https://example.com
     */
    public HttpSession(final List<HttpCookie> cookies, final String host) {
        Preconditions.checkArgument(cookies != null, "Cookies may not be null");
        Preconditions.checkArgument(host != null, "Host may not be null");
        // Hosts of length 0 to 2 are rejected, so the empty host is possible only through the
        // no-argument constructor or setBackEndHost.
        Preconditions.checkArgument(host.length() > 2, "Host is invalid");
        // Each cookie is cloned, so later changes to the caller's HttpCookie objects do not reach
        // this session.
        storeDeepCookiesCopy(cookies);
        mHost = host;
    }

    /**
     * Instantiates a new HttpSession with specified host and empty cookies.
     * @param host host including protocol, i.e. https://example.com
     */
    public HttpSession(final String host) {
        this(new ArrayList<HttpCookie>(0), host);
    }

    /**
     * Creates a new http session with an empty host.
     */
    public HttpSession() {
        // Skips the argument checks; the host stays empty until setBackEndHost is called.
        mCookies = Lists.newArrayList();
        mHost = "";
    }

    public List<HttpCookie> getCookies() {
        return mCookies;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Sets the host including protocol.
     * @param host host to set, i.e. https://example.com
     */
    public void setBackEndHost(final String host) {
        // Unlike the constructor, this does no validation; any value, including null or empty, is
        // stored.
        mHost = host;
    }

    public void setCookies(final List<HttpCookie> cookies) {
        storeDeepCookiesCopy(cookies);
    }

    public void setCookieByStrings(final Iterable<String> cookies) {
        final List<HttpCookie> list = new ArrayList<HttpCookie>();
        for (final String cookie : cookies) {
            // Null entries are skipped, and one string may yield several cookies. A malformed
            // string makes HttpCookie.parse throw IllegalArgumentException before setCookies runs,
            // so the previous cookies are kept.
            if (cookie != null) {
                list.addAll(HttpCookie.parse(cookie));
            }
        }
        setCookies(list);
    }

    private void storeDeepCookiesCopy(final List<HttpCookie> cookies) {
        // A new list replaces the old one, so lists returned earlier by getCookies do not change
        // on later sets.
        mCookies = Lists.newArrayList();
        for (final HttpCookie cookie : cookies) {
            mCookies.add((HttpCookie) cookie.clone());
        }
    }

    @Override
    public String toString() {
        return "HttpSession [mCookies=" + mCookies + ", mHost=" + mHost + "]";
    }
}
