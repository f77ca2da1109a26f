package com.obsatro.navcloud.client.domain;

import java.util.Locale;

/**
 * The Authentication Providers supported by the NavCloud SDK.
 */
public enum AuthenticationProvider {
    /**
     * Support for logging in via Facebook.
     */
    FACEBOOK,
    /**
     * A special integration with the TomTom account system.
     */
    TOMTOM_V2;

    /**
     * Gives lower-case names such as "facebook". Locale.US keeps the result the same whatever the
     * device locale is.
     */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
