/*
 * Parses the production streaming and API server addresses into URL constants once, when the class
 * is loaded.
 */
package com.obsatro.mydrive.commons;

import java.net.MalformedURLException;
import java.net.URL;

public class TomTomCloudConfig {

    public static final URL TT_CLOUD_CFG_PROD_NC_STREAMING_URL = getUrl(
        "https://streaming.navcloud.obsatro.com");
    public static final URL TT_CLOUD_CFG_PROD_NC_SERVER_URL = getUrl(
        "https://api.navcloud.obsatro.com");


    /**
     * Converts the checked exception to an unchecked one so static initializers can call this; a
     * malformed literal makes class loading fail.
     */
    private static URL getUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException exception) {
            throw new IllegalArgumentException(exception);
        }
    }
}
