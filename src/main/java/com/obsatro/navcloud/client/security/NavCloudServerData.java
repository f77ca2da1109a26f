package com.obsatro.navcloud.client.security;

import com.google.common.collect.ImmutableSet;
import com.obsatro.navcloud.common.PropertiesLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.spec.X509EncodedKeySpec;

/** Constants pointing to the location of the NavCloud server */
public final class NavCloudServerData {

    /**
     * Default root URL for the NavCloud server.
     */
    public static final URL DEFAULT_NAVCLOUD_SERVER_URL = loadURL(PropertiesLoader.getProperty("server.url"));

    /**
     * Default root URL for the NavCloud (streaming) server.
     */
    public static final URL DEFAULT_NAVCLOUD_STREAMING_URL = loadURL(PropertiesLoader.getProperty("streaming.url"));

    /**
     * Set of authorities for the default NavCloud server.
     */
    public static final ImmutableSet<X509EncodedKeySpec> DEFAULT_NAVCLOUD_PINS =
            ImmutableSet.of(Authorities.DIGICERT_HIGH_ASSURANCE_ROOT, Authorities.VERISIGN_ROOT,
                    Authorities.GEOTRUST_GLOBAL_ROOT);

    /**
     * Runs during class initialization. A malformed property value makes first use of this class
     * fail with ExceptionInInitializerError.
     */
    private static URL loadURL(final String url) {
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            throw new IllegalStateException("error loading url", e);
        }
    }

    /**
     * Holds constants only and is never instantiated.
     */
    private NavCloudServerData() {
    }

}
