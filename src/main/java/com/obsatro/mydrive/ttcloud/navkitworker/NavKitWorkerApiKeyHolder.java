/*
 * Provides the online routing API key from a lazily created singleton. The JVM initialises the
 * nested holder class on the first getInstance() call, so readApiKey runs at most once and later
 * calls reuse the stored key.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import com.obsatro.mydrive.commons.Defrobnication;

/**
 * Holder of the API key, reads out only once from the APK ("Born on Demand").
 *
 */
final class NavKitWorkerApiKeyHolder {
    private final String mApiKey;

    private NavKitWorkerApiKeyHolder() {
        mApiKey = readApiKey();
    }

    public static NavKitWorkerApiKeyHolder getInstance() {
        return NavKitWorkerApiKeyHolder.InitOnDemandHolder.INSTANCE;
    }

    String getApiKey() {
        return mApiKey;
    }

    private static class InitOnDemandHolder {
        static final NavKitWorkerApiKeyHolder INSTANCE = new NavKitWorkerApiKeyHolder();
    }

    private static String readApiKey() {
        // Picks the development key when the lowercased flavor string contains "development".
        final String flavor = "development".toLowerCase();
        final boolean isDevEnv = flavor.contains("development");
        return isDevEnv ? Defrobnication.getOnlineRoutingKeyDev() : Defrobnication.getOnlineRoutingKey();
    }
}
