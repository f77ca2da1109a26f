/*
 * Defines the shared base for service URL builders. Each subclass implements build(), and
 * getBaseUrl fills a template with a Mode's service segment and a version number, then appends
 * that Mode's suffix.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import java.util.Locale;

/**
 * This abstract class is definition of methods and fields, which are required in specific QueryBuilder implementation classes.
 *
 */
public abstract class QueryBuilder {

    private static final int DEFAULT_SERVICE_VERSION_NUMBER = 1;

    protected static final String BASE_URL = "https://api.obsatro.com/%s/%d/";

    /**
     * toString lowercases the name, so a ContentType written into a URL reads "json", "xml" or
     * "jsonp".
     */
    public enum ContentType {
        XML, JSON, JSONP;

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    public enum Mode {
        SEARCH("search", "search/"),
        ROUTING("routing", "calculateRoute/"),
        GEOCODE("lbs/services/geocode", "geocode"),
        GEOCODE_V2("search", "geocode/");

        private final String urlSufix;
        private final String serviceUrl;

        /**
         * The first argument is the service segment and the second is the path suffix.
         */
        Mode(final String serviceUrl, final String sufix) {
            urlSufix = sufix;
            this.serviceUrl = serviceUrl;
        }

        public String getServiceUrl() {
            return serviceUrl;
        }

        public String getUrlSufix() {
            return urlSufix;
        }
    }

    /**
     * Every QueryBuilder implementation must implement this method.
     * <p/>
     * {@link RoutingQueryBuilder#build()}
     * 
     * @return url String
     */
    public abstract String build();

    protected String getBaseUrl(final Mode mode) {
        // Locale.UK keeps %d in plain ASCII digits. With the default version 1, ROUTING yields the
        // path "routing/1/calculateRoute/".
        return String.format(Locale.UK, BASE_URL, mode.getServiceUrl(), DEFAULT_SERVICE_VERSION_NUMBER) + mode.getUrlSufix();
    }

    protected String getBaseUrl(final Mode mode, final int version) {
        return String.format(Locale.UK, BASE_URL, mode.getServiceUrl(), version) + mode.getUrlSufix();
    }
}
