package com.obsatro.navcloud.client;

/**
 * Singleton class for storing the instance of the service to get the device elapsed time (usually, monotonic clock). If the class wasn't
 * initialized, {@link NanoTimeProvider} is used.
 */
public class ElapsedTimeProviderHolder {
    private static volatile ElapsedTimeProvider INSTANCE = null;

    /**
     * Only the first provider is kept. Later calls are ignored, including calls made after
     * getProvider has installed the default.
     */
    public static synchronized void initialize(ElapsedTimeProvider elapsedTimeProvider) {
        if (INSTANCE == null) {
            INSTANCE = elapsedTimeProvider;
        }
    }

    public static final ElapsedTimeProvider getProvider() {
        // initialize is synchronized and rechecks for null, so concurrent first calls install a
        // single provider.
        if (INSTANCE == null) {
            initialize(NanoTimeProvider.INSTANCE);
        }
        return INSTANCE;
    }
}
