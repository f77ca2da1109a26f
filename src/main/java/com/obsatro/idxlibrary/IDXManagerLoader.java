package com.obsatro.idxlibrary;

/**
 * Preparation for simplification of loading libraries per component
 *
 * Here the load order is maintained.
 */
public class IDXManagerLoader {

    /**
     * Library loading indicator.
     */
    private static boolean sLoaded = false;

    /**
     * Loading of IDX libraries and its dependencies if not loaded.
     */
    public static synchronized void loadLibraries() {
        // Synchronized together with the flag, the libraries load once per process even with
        // concurrent callers.
        if (!sLoaded) {
            // Check IDX Controller for testing environments
            if (System.getProperty("AIVITestController") == null) {
                // When the AIVITestController system property is set, gnustl_shared is not loaded
                // here.
                System.loadLibrary("gnustl_shared");
            }

            System.loadLibrary("idxmanager");
            System.loadLibrary("ft_over_idx");
            System.loadLibrary("jidxmanager"); // Loaded after the other IDX libraries.
            // The flag is set only after every load succeeds. If a load throws, the next call
            // starts again from the first library.
            sLoaded = true;
        }
    }
}
