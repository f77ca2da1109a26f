/*
 * Holds the service keys in static state shared by every caller and chooses the server that each
 * request goes to. Keys sit in volatile fields, so a key set on one thread is seen by requests
 * built on another. getRotatedBaseURL hands out the listed servers in turn, and
 * constructNDSMapTileURL builds a map tile address on top of it.
 */
package com.obsatro.lbs.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keys and server addresses of the map, traffic and geocoding services.
 * <p>
 * The servers are a setting: the system property {@value #BASE_URL_PROPERTY}, else {@code base.url} in the
 * classpath resource {@value #SETTINGS}, else {@value #DEFAULT_BASE_URL}. Several base URLs, separated by
 * commas, are used in turn.
 */
public final class SDKContext {

    public static final String BASE_URL_PROPERTY = "lbs.base.url";
    static final String SETTINGS = "com/obsatro/lbs/sdk/sdk.properties";
    private static final String DEFAULT_BASE_URL = "https://api.obsatro.com";

    public static final String DEFAULT_TRAFFIC_TILE_STYLE = "s3";

    /**
     * Starts false, and only useOnlineTrafficIncidentsNewVersion sets it; nothing here sets it
     * back.
     */
    public static boolean SERVER_USE_NEW_TRAFFIC_INCIDENTS_API = false;

    private static volatile String sDeveloperKey = "";
    private static volatile String sOnlineMapsKey = "";
    private static volatile String sOnlineTrafficIncidentsKey = "";
    private static volatile String sReverseGeocodingKey = "";
    private static volatile String sSearchKey = "";

    private static final AtomicInteger sNextBaseUrl = new AtomicInteger();
    private static String sConfiguredBaseUrls;

    private SDKContext() {
    }

    public static void setDeveloperKey(final String key) {
        sDeveloperKey = key;
    }

    public static String getDeveloperKey() {
        return sDeveloperKey;
    }

    public static void setOnlineMapsKey(final String key) {
        sOnlineMapsKey = key;
    }

    public static void setOnlineTrafficIncidentsKey(final String key) {
        sOnlineTrafficIncidentsKey = key;
    }

    public static String getOnlineTrafficIncidentsKey() {
        return sOnlineTrafficIncidentsKey;
    }

    public static void setReverseGeocodingKey(final String key) {
        sReverseGeocodingKey = key;
    }

    public static String getReverseGeocodingKey() {
        return sReverseGeocodingKey;
    }

    public static void setSearchKey(final String key) {
        sSearchKey = key;
    }

    public static String getSearchKey() {
        return sSearchKey;
    }

    public static void useOnlineTrafficIncidentsNewVersion() {
        SERVER_USE_NEW_TRAFFIC_INCIDENTS_API = true;
    }

    /**
     * @return the next of the configured base URLs, without a trailing slash
     */
    public static String getRotatedBaseURL() {
        // The system property is read on every call, so a change to it takes effect at once, while
        // the classpath setting is read only the first time.
        String urls = System.getProperty(BASE_URL_PROPERTY);
        if (urls == null || urls.trim().isEmpty()) {
            urls = getConfiguredBaseUrls();
        }
        final String[] all = urls.split(",");
        // Masking with Integer.MAX_VALUE keeps the index non-negative once the counter wraps
        // around. For example, with "a.com/, b.com" the first call picks "a.com/", which is
        // trimmed and stripped of its one trailing slash to "a.com". The next call picks "b.com",
        // and the one after that picks "a.com" again.
        final String url = all[(sNextBaseUrl.getAndIncrement() & Integer.MAX_VALUE) % all.length].trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String constructNDSMapTileURL(final int x, final int y, final int z) {
        // Each call moves to the next server, so successive tiles spread over the servers. For
        // example, x=3, y=5, z=4 gives the base URL + "/map/1/tile/basic/main/4/3/5.png?key="
        // followed by the maps key.
        return getRotatedBaseURL() + "/map/1/tile/basic/main/" + z + '/' + x + '/' + y + ".png?key=" + sOnlineMapsKey;
    }

    /**
     * Synchronized so the resource is loaded at most once, even when threads race on the first
     * call. When the resource is missing or holds no base.url, DEFAULT_BASE_URL is cached.
     */
    private static synchronized String getConfiguredBaseUrls() {
        if (sConfiguredBaseUrls == null) {
            final Properties settings = new Properties();
            final InputStream in = SDKContext.class.getClassLoader().getResourceAsStream(SETTINGS);
            if (in != null) {
                try {
                    settings.load(in);
                } catch (IOException e) {
                    // keep the default
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
            sConfiguredBaseUrls = settings.getProperty("base.url", DEFAULT_BASE_URL);
        }
        return sConfiguredBaseUrls;
    }
}
