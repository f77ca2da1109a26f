/*
 * Loads the same native libraries as the map-update interface and exposes one native lookup that
 * takes an int index and returns a String.
 */
package com.obsatro.mapupdatelibrary.jni;

public class NdsucKeysNative {
    private static boolean sLoaded = false;

    static {
        if (!sLoaded) {
            // gnustl_shared is skipped when the AIVITestController system property is set.
            if (System.getProperty("AIVITestController") == null) {
                System.loadLibrary("gnustl_shared");
            }
            System.loadLibrary("sqlite3");
            System.loadLibrary("curl");

            System.loadLibrary("MapUpdate");
            System.loadLibrary("jmapupdate");
            sLoaded = true;
        }
    }

    public static native String getDefrobnicated(int keyIndex);
}
