package com.obsatro.mydrive.commons;

/**
 * Defrobnication is moving strings out of application into native library.
 */
public class Defrobnication {

    /**
     * Each id selects which string the native library returns. The numbers must stay in step with
     * that library, or the getters below hand back each other's values.
     */
    private static final int ONLINE_MAPS_KEY = 0;
    private static final int ONLINE_MAPS_DEV_KEY = 1;
    private static final int GEOCODE_KEY = 2;
    private static final int GEOCODE_DEV_KEY = 3;
    private static final int TRAFFIC_INCIDENTS_KEY = 4;
    private static final int TRAFFIC_INCIDENTS_DEV_KEY = 5;
    private static final int KEYSTORE_PASS = 6;
    private static final int OAUTH_CLIENT_SECRET = 7;
    private static final int ONLINE_ROUTING_KEY = 8;
    private static final int ONLINE_ROUTING_KEY_DEV = 9;
    private static final int ONLINE_SEARCH_KEY = 10;
    private static final int ONLINE_SEARCH_KEY_DEV = 11;

    /**
     * Invokes Java native implementation.
     * @return defrobnicated value.
     */
    public static String getDefrobnicated() {
        // Despite its generic name, this getter passes KEYSTORE_PASS. Nothing is cached here, so
        // every getter call crosses into native code again.
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(KEYSTORE_PASS);
    }

    /**
     * Get Online maps key
     * @return key
     */
    public static String getOnlineMapsKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_MAPS_KEY);
    }

    /**
     * Get Online maps DEV key
     * @return key
     */
    public static String getOnlineMapsDevKey() {
        // Each production and DEV getter pair differs only in the id passed. Choosing between them
        // is left to callers.
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_MAPS_DEV_KEY);
    }


    /**
     *  Get Geocode's key
     * @return key
     */
    public static String getGeocodeKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(GEOCODE_KEY);
    }

    /**
     *  Get Geocode's DEV key
     * @return key
     */
    public static String getGeocodeDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(GEOCODE_DEV_KEY);
    }

    /**
     *
     * @return  Incidents's key
     */
    public static String getTrafficIncidentsKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(TRAFFIC_INCIDENTS_KEY);
    }

    /**
     *
     * @return  Incidents's DEV key
     */
    public static String getTrafficIncidentsDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(
            TRAFFIC_INCIDENTS_DEV_KEY);
    }

    /**
     *
     * @return  OAuth Client Secret
     */
    public static String getOAuthClientSecret() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(
            OAUTH_CLIENT_SECRET);
    }

    /**
     *
     * @return Online routing key
     */
    public static String getOnlineRoutingKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_ROUTING_KEY);
    }

    /**
     *
     * @return Online routing key for DEV
     */
    public static String getOnlineRoutingKeyDev() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(
            ONLINE_ROUTING_KEY_DEV);
    }

    /**
     *
     * @return Online search key
     */
    public static String getOnlineSearchKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_SEARCH_KEY);
    }

    /**
     *
     * @return Online search key for DEV
     */
    public static String getOnlineSearchKeyDev() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_SEARCH_KEY_DEV);
    }

}
