/*
 * Stand-in for libjmapupdate's MapUpdateInterfaceNative natives (with libMapUpdate, libcurl, libsqlite3 and
 * libgnustl_shared): a Robolectric shadow whose static initializer loads no library; the work is in MapUpdateEngine.
 * The app passes the constructor's arguments in MapUpdate's order, not in the order of the native's parameter names:
 * map root, download folder, meta data folder, update cache path, update source URL, certificate, language, country.
 * The task API (updateMap, deleteMap, restoreMap, cancelMapUpdate, the queue stash) has no caller and no stand-in.
 */
package standin.mapupdate;

import com.obsatro.mapupdatelibrary.MapUpdateObserver;
import com.obsatro.mapupdatelibrary.jni.MapUpdateInterfaceNative;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapUpdateInterfaceNative.class)
public class ShadowMapUpdateInterfaceNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void MapUpdateInterfaceNative_setSqliteTemporaryFolder(String tempFolderForSqlite) {
    }

    @Implementation
    protected static long MapUpdateInterfaceNative_create(MapUpdateObserver observer, String mapRoot,
                                                          String downloadFolder, String metaDataFolder,
                                                          String updateCachePath, String updateSourceUrl,
                                                          String certificate, String language, String country) {
        return MapUpdateEngine.create(observer, mapRoot, downloadFolder, metaDataFolder, updateCachePath,
                updateSourceUrl);
    }

    @Implementation
    protected static void MapUpdateInterfaceNative_destroy(long handle) {
        MapUpdateEngine.destroy(handle);
    }

    @Implementation
    protected static long MapUpdateInterfaceNative_getTempMapSpace(long handle) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        return e != null ? e.tempSpace() : 0;
    }

    @Implementation
    protected static long MapUpdateInterfaceNative_getUsedMapSpace(long handle) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        return e != null ? e.usedSpace() : 0;
    }

    @Implementation
    protected static long MapUpdateInterfaceNative_getFreeMapSpace(long handle) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        return e != null ? e.freeSpace() : 0;
    }

    @Implementation
    protected static void MapUpdateInterfaceNative_setPreferredUpdateType(long handle, int preferredUpdateType) {
    }

    @Implementation
    protected static void MapUpdateInterfaceNative_getInstalledProductRegions(long handle) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        if (e != null) {
            e.getInstalledProductRegions();
        }
    }

    @Implementation
    protected static void MapUpdateInterfaceNative_getRemovalAndUpdatePackagesCatalog(long handle) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        if (e != null) {
            e.getRemovalAndUpdatePackagesCatalog();
        }
    }

    @Implementation
    protected static void MapUpdateInterfaceNative_run(long handle) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        if (e != null) {
            e.run();
        }
    }

    @Implementation
    protected static int MapUpdateInterfaceNative_trimCatalogs(long handle, boolean keepLatest) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        return e != null ? e.trimCatalogs(keepLatest) : 0;
    }

    @Implementation
    protected static String MapUpdateInterfaceNative_createActionsJson(InstalledPackage[] packages) {
        return MapUpdateEngine.actionsJson(packages);
    }

    @Implementation
    protected static boolean MapUpdateInterfaceNative_createAndSaveActionsJson(InstalledPackage[] packages,
                                                                               String file) {
        return MapUpdateEngine.saveActions(packages, file);
    }

    @Implementation
    protected static boolean MapUpdateInterfaceNative_cancelJob(long handle, long jobId) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        return e != null && e.cancelJob(jobId);
    }

    @Implementation
    protected static int MapUpdateInterfaceNative_deleteFetchedJob(long handle, long packageId) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        return e != null ? e.deleteFetchedJob(packageId) : 0;
    }

    @Implementation
    protected static int MapUpdateInterfaceNative_fetchJob(long handle, long packageId) {
        MapUpdateEngine e = MapUpdateEngine.get(handle);
        return e != null ? e.fetchJob(packageId) : 0;
    }
}
