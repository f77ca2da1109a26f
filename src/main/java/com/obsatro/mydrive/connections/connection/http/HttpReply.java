package com.obsatro.mydrive.connections.connection.http;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.net.HttpCookie;
import java.util.Date;
import java.util.List;

/**
 * Http reply representation.
 */
public class HttpReply {
    private Optional<String> mData = Optional.absent();
    /**
     * The list field stays final; setCookies refills it in place rather than replacing it.
     */
    private final List<HttpCookie> mCookies = Lists.newArrayList();
    private final HttpStatusCode mResponseCode;
    private final String mContentEncoding;
    private final Optional<Date> mServerDate;

    /**
     * Instantiate a new HttpReply with response code and content encoding
     * @param responseCode http response code
     * @param contentEncoding content encoding
     * @param serverDate Server date from header, absent if header not available
     */
    public HttpReply(final int responseCode, final String contentEncoding,
            Optional<Date> serverDate) {
        super();
        mResponseCode = HttpStatusCode.of(responseCode);
        mContentEncoding = contentEncoding;
        mServerDate = serverDate;
    }

    public String getContentEncoding() {
        return mContentEncoding;
    }

    public HttpStatusCode getResponseCode() {
        return mResponseCode;
    }

    /**
     * Sets the data of the reply
     * @param contentLength Content-Length
     * @param data the reply body, may be null
     */
    public void setData(final int contentLength, final String data) {
        // contentLength is ignored; only the body is kept, and a null body becomes absent.
        mData = Optional.fromNullable(data);
    }

    public Optional<String> getData() {
        return mData;
    }

    /**
     * Returns the live internal list, so changes made by the caller alter this reply.
     */
    public List<HttpCookie> getCookies() {
        return mCookies;
    }

    public void setCookies(final List<HttpCookie> cookies) {

        // The list is cleared before copying, so passing the list from getCookies() leaves the
        // reply with no cookies.
        mCookies.clear();
        mCookies.addAll(cookies);
    }

    public Optional<Date> getServerDate() {
        return mServerDate;
    }

    @Override
    public String toString() {
        return "HttpReply [mContentEncoding=" + mContentEncoding + ", mResponseCode="
                + mResponseCode + ", mData=" + mData + ", mCookies=" + mCookies + "]";
    }
}
