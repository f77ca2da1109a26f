/*
 * Provides the online search API key through the same lazy holder pattern as the routing key
 * holder. The first getInstance() call initialises the nested class, which runs
 * readOnlineSearchApiKey once, and every later caller reuses that key.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import com.obsatro.mydrive.commons.Defrobnication;

/**
 * Holder of the Online Search API key, reads out only once from the APK ("Born on Demand").
 *
 */
final class NavKitWorkerOnlineSearchApiKeyHolder {
    private final String mOnlineSearchApiKey;

    private NavKitWorkerOnlineSearchApiKeyHolder() {
        mOnlineSearchApiKey = readOnlineSearchApiKey();
    }

    public static NavKitWorkerOnlineSearchApiKeyHolder getInstance() {
        return NavKitWorkerOnlineSearchApiKeyHolder.InitOnDemandHolder.INSTANCE;
    }

    String getOnlineSearchApiKey() {
        return mOnlineSearchApiKey;
    }

    private static class InitOnDemandHolder {
        static final NavKitWorkerOnlineSearchApiKeyHolder INSTANCE = new NavKitWorkerOnlineSearchApiKeyHolder();
    }

    private static String readOnlineSearchApiKey() {
        // The development search key is chosen when the lowercased flavor string contains
        // "development".
        final String flavor = "development".toLowerCase();
        final boolean isDevEnv = flavor.contains("development");
        return isDevEnv ? Defrobnication.getOnlineSearchKeyDev() : Defrobnication.getOnlineSearchKey();
    }
}
