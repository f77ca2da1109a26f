/*
 * Exposes a native map-update engine to Java as static methods on a class that cannot be
 * instantiated. Class initialization loads five native libraries, calls Init once they are
 * present, and registers a shutdown hook that calls Exit when the JVM stops.
 * MapUpdateInterfaceNative_create returns a long handle that the caller passes as the first
 * argument to the instance-style methods until it is given to MapUpdateInterfaceNative_destroy.
 * The actions-JSON helpers and the temporary-folder setter take no handle.
 */
package com.obsatro.mapupdatelibrary.jni;

import com.obsatro.mapupdatelibrary.MapUpdateObserver;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

public class MapUpdateInterfaceNative {
    private static boolean sLoaded = false;

    static {
        if (!sLoaded) {
            // Support libraries come first, in this order, so that the libraries loaded after them
            // can link against code already in the process.
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("sqlite3");
            System.loadLibrary("curl");

            System.loadLibrary("MapUpdate");
            System.loadLibrary("jmapupdate");
            sLoaded = true;
        }
        // Init is itself native, so it can run only after the libraries above are loaded; it sits
        // outside the guard, so it does not depend on sLoaded.
        Init();

        // The hook pairs Exit with the Init above; it runs on its own thread during normal JVM
        // shutdown, not when the process is killed abruptly.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Exit();
            }
        });
    }

    /**
     * Throwing here blocks instantiation even through reflection, so the class is used only
     * through its static methods.
     */
    private MapUpdateInterfaceNative() {throw new UnsupportedOperationException();}

    private static native void Init();

    private static native void Exit();

    /**
     * Takes no handle, so the folder is set for the native side as a whole rather than for one
     * created instance.
     */
    public static native void MapUpdateInterfaceNative_setSqliteTemporaryFolder(
            String tempFolderForSqlite);

    /**
     * The returned long identifies the native instance; pass it unchanged to every method below
     * that takes mapUpdateInterface.
     */
    public static native long MapUpdateInterfaceNative_create(MapUpdateObserver mapUpdateObserver,
                                                              String mapRootFolderPath,
                                                              String tempFolderPath,
                                                              String downloadFolderPath,
                                                              String deviceId,
                                                              String clientId,
                                                              String osc,
                                                              String apiVersion,
                                                              String productName);

    /**
     * Counterpart of MapUpdateInterfaceNative_create for the handle it returned.
     */
    public static native void MapUpdateInterfaceNative_destroy(long mapUpdateInterface);

    public static native long MapUpdateInterfaceNative_getTempMapSpace(long mapUpdateInterface);

    public static native long MapUpdateInterfaceNative_getUsedMapSpace(long mapUpdateInterface);

    public static native long MapUpdateInterfaceNative_getFreeMapSpace(long mapUpdateInterface);

    public static native void MapUpdateInterfaceNative_setPreferredUpdateType(
            long mapUpdateInterface, int preferredUpdateType);

    public static native void MapUpdateInterfaceNative_getInstalledProductRegions(
            long mapUpdateInterface);

    public static native void MapUpdateInterfaceNative_getRemovalAndUpdatePackagesCatalog(
            long mapUpdateInterface);

    public static native void MapUpdateInterfaceNative_setObserver(
            long mapUpdateInterface, MapUpdateObserver observer);

    public static native String MapUpdateInterfaceNative_getVersion(long mapUpdateInterface);

    public static native String MapUpdateInterfaceNative_getUniqueId(long mapUpdateInterface);

    public static native void MapUpdateInterfaceNative_run(long mapUpdateInterface);

    public static native InstalledPackage[] MapUpdateInterfaceNative_createQueueStash(
            long mapUpdateInterface, InstalledPackage selectedPackage, int maxSelection);

    public static native void MapUpdateInterfaceNative_updateMap(
            long mapUpdateInterface, InstalledPackage selectedPackage);

    public static native void MapUpdateInterfaceNative_deleteMap(
            long mapUpdateInterface, InstalledPackage selectedPackage);

    public static native boolean MapUpdateInterfaceNative_cancelMapUpdate(
            long mapUpdateInterface, InstalledPackage selectedPackage);

    public static native void MapUpdateInterfaceNative_restoreMap(
            long mapUpdateInterface, InstalledPackage selectedPackage);

    public static native void MapUpdateInterfaceNative_retryAllStashedMapRequests(
            long mapUpdateInterface);

    public static native void MapUpdateInterfaceNative_cancelAllStashedMapRequests(
            long mapUpdateInterface);

    public static native int MapUpdateInterfaceNative_trimCatalogs(
            long mapUpdateInterface, boolean keepLatest);

    /**
     * None of the three actions-JSON methods takes a handle: one returns the JSON as a String, one
     * writes it to a file and returns a boolean, and one reads a file path back into packages.
     */
    public static native String MapUpdateInterfaceNative_createActionsJson(
            InstalledPackage[] selectedPackages);

    public static native boolean MapUpdateInterfaceNative_createAndSaveActionsJson(
            InstalledPackage[] selectedPackage, String file);

    public static native InstalledPackage[] MapUpdateInterfaceNative_parseActionsJson(
            String jsonPath);

    /**
     * The job methods identify work by a long taskId rather than by a package, unlike the map
     * methods above.
     */
    public static native boolean MapUpdateInterfaceNative_cancelJob(
            long mapUpdateInterface, long taskId);

    public static native int MapUpdateInterfaceNative_deleteFetchedJob(
            long mapUpdateInterface, long taskId);

    public static native int MapUpdateInterfaceNative_fetchJob(
            long mapUpdateInterface, long taskId);
}
