/*
 * Exposes static getters that each pass one fixed integer index to the native
 * DefrobnicationNative_getDefrobnicated call and return its string as is. No state is kept. The
 * index constants are the only link between a getter and the native side, so each one must stay
 * distinct and match the index the native library expects.
 */
package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.jni.DefrobnicationNative;

/**
 * Provided access to (defrobnicated) private/development keys.
 */
public class Defrobnication {
    /**
     * Index 6 sits between the traffic-incident pair and the client secret; together the constants
     * use each index from 0 to 11 exactly once.
     */
    private static final int KEYSTORE_PASS = 6;

    /**
     * Paired keys follow one pattern: the release key takes an even index and its dev twin the
     * next odd one, for example maps 0 and 1, geocode 2 and 3.
     */
    private static final int ONLINE_MAPS_KEY = 0;
    private static final int ONLINE_MAPS_DEV_KEY = 1;
    private static final int GEOCODE_KEY = 2;
    private static final int GEOCODE_DEV_KEY = 3;
    private static final int TRAFFIC_INCIDENTS_KEY = 4;
    private static final int TRAFFIC_INCIDENTS_DEV_KEY = 5;
    private static final int OAUTH_CLIENT_SECRET = 7;

    /**
     * Declared dev-first, but the values keep the even/odd pattern: routing is 8 and its dev key
     * 9, search is 10 and its dev key 11.
     */
    private static final int ONLINE_ROUTING_KEY_DEV = 9;
    private static final int ONLINE_ROUTING_KEY = 8;
    private static final int ONLINE_SEARCH_KEY_DEV = 11;
    private static final int ONLINE_SEARCH_KEY = 10;

    /**
     * @return the defrobnicated keystore password.
     */
    public static String getDefrobnicated() {
        // The string comes straight from the native call with no caching, so each call to any
        // getter crosses JNI again.
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(KEYSTORE_PASS);
    }

    public static String getOnlineMapsKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_MAPS_KEY);
    }

    public static String getOnlineMapsDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_MAPS_DEV_KEY);
    }

    public static String getGeocodeKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(GEOCODE_KEY);
    }

    public static String getGeocodeDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(GEOCODE_DEV_KEY);
    }

    public static String getTrafficIncidentsKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(TRAFFIC_INCIDENTS_KEY);
    }

    public static String getTrafficIncidentsDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(TRAFFIC_INCIDENTS_DEV_KEY);
    }

    public static String getOAuthClientSecret() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(OAUTH_CLIENT_SECRET);
    }

    public static String getOnlineRoutingKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_ROUTING_KEY);
    }

    public static String getOnlineRoutingKeyDev() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_ROUTING_KEY_DEV);
    }

    public static String getOnlineSearchKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_SEARCH_KEY);
    }

    public static String getOnlineSearchKeyDev() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_SEARCH_KEY_DEV);
    }

}
