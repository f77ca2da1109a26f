package com.obsatro.mapupdatelibrary;

import com.obsatro.mapupdatelibrary.jni.MapUpdateInterfaceNative;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * MapUpdate provides access to the NDS USC (TomTom Map Management).
 * Functions are provided for fetching catalogs of map updates and for installing those updates.
 * <p>
 * All instances of this class must be destroyed by calling the close() method
 * to free up the memory allocated by the contained native resources.
 */
public class MapUpdate implements MapUpdateInterface {

    /**
     * Enumeration for supported Update Catalog types
     */
    public enum UpdateCatalogTypes {

        /**
         * Available updates in the map update package list.
         * For this type a request ID is not required (i.e. the value of the request ID parameter is ignored)
         */
        EAvailableUpdates,

        /**
         * Installable updates in the map update cache.
         * For this type a request ID is not required (i.e. the value of the request ID parameter is ignored)
         */
        EFetchedUpdates,

        /**
         * All updates from all service partners (can be obtained by several updateCatalog callbacks).
         * For this type a request ID is not required (i.e. the value of the request ID parameter is ignored)
         */
        EAllUpdates,

        /**
         * List of fetched (in cache) and not fetched (available, but still not in cache) updates.
         * For this type a request ID is not required (i.e. the value of the request ID parameter is ignored)
         */
        EFetchedAndAvailable

    }

    /**
     * Bitmask values for product types.
     */
    public enum ProductTypeMaskValues {

        /** Mask value for the NAVIGATION product type  */
        NAVIGATION(0x00000001),
        /** Mask value for the POI product type  */
        POI       (0x00000002),
        /** Mask value for the DTM product type  */
        DTM       (0x00000004),
        /** Mask value for the OBJECTS_3D product type  */
        OBJECTS_3D(0x00000008),
        /** Mask value for the CONTOUR product type  */
        CONTOUR   (0x00000010),
        /** Mask value for the AERIAL product type  */
        AERIAL    (0x00000020),
        /** Mask value for the SATELLITE product type  */
        SATELLITE (0x00000040),
        /** Mask value for the WORLD_OVERVIEW product type  */
        WORLD_OVERVIEW(0x00000080),
        /** Mask value for the ADAS product type  */
        ADAS(0x00000100),
        /** Mask value for the DISPLAY_ONLY product type  */
        DISPLAY_ONLY(0x00000200);

        /**
         * Each value is a single bit, so masks can be OR-combined. For example, NAVIGATION | POI =
         * 0x01 | 0x02 = 0x03, and DTM | ADAS = 0x004 | 0x100 = 0x104.
         */
        private int mValue;
        ProductTypeMaskValues(int aValue) { mValue = aValue; }
        public int getValue() { return mValue; }
    }

    /**
     * Enumeration for MapUpdate job error reasons
     */
    public enum ErrorTypes {

        /** Error type none  */
        EErrorNone(0),
        /** Error type unexpected  */
        EErrorUnexpected(1),
        /** Error reading or writing maps or update catalog files
         *  (e.g. missing native.lst, missing updates catalog, unknown or not supported protocolVersion number)
         */
        EErrorMapAccess(2),
        /** Error type no products installed  */
        EErrorNoProductsInstalled(3),
        /** Error type no sources configured  */
        EErrorNoSourcesConfigured(4),
        /** Error type unknown product  */
        EErrorUnknownProduct(5),
        /** Error type unknown region  */
        EErrorUnknownRegion(6),
        /** Error type request in progress  */
        EErrorRequestInProgress(7),
        /** Error type cannot find update  */
        EErrorUpdateNotFound(8),
        /** Error finding a resource on disk, broken symlink found  */
        EErrorResourceNotFound(9),
        /** Error for missing storage space on device  */
        EErrorNoStorageSpace(10),
        /** Error type failed connection  */
        EErrorConnectionFailed(11),
        /** Error for missing write access to .nav file  */
        EErrorNoWriteAccess(12),
        /** An update of this type is not supported on this platform  */
        EErrorUnsupportedUpdate (13),
        /** A parameter is not supported. A parameter is invalid  */
        EErrorUnsupportedParameter (14),
        /** Catalog option is not available  */
        EErrorCatalogNotAvailable (15),
        /** Jobs resumption/cancellation operation wasn't performed because the job has been already finished  */
        EErrorJobNotFound (16),
        /** Job resumption failed because because the operation would exceed the disk space available  */
        EErrorOutOfDiskSpaceQuota (17),
        /** Receiving an HTTP status 403*/
        EErrorAccessDenied (18),
        /** Receiving HTTP status 4xx and 5xx but not 403 */
        EErrorCommunicationError (19),
        /** Thrown if no network connection is available */
        EErrorNoNetworkConnection (20),
        /** Thrown if the job was cancelled */
        EErrorJobCancelled (21),
        /** Error type no more fetching of tiles is allowed. Hermes session is terminated  */
        EErrorNoMoreFetchingAllowed (22);

        /**
         * The callbacks deliver errors as plain ints (see
         * MapUpdateObserver.onScheduledTaskFailed). Compare them against getValue(), not
         * ordinal(), because the codes are fixed numbers and are not tied to declaration order.
         */
        private int mValue;
        ErrorTypes(int aValue) { mValue = aValue; }
        public int getValue() { return mValue; }
    }

    /**
     * The flag is volatile so that a write by close() on one thread is seen by all others without
     * holding the lock. Every method tests it before locking. Once set, it is never cleared.
     */
    private volatile boolean mDestroying = false;
    /** Mutex used to protect from calling jni functions with an invalid C++ handle. */
    private ReentrantReadWriteLock mNativeHandleLock;
    /**
     * This field is written only by the constructor and under the write lock in close(). All
     * native calls read it under the read lock; getHandle() is the one exception.
     */
    private long mNativeHandle; /// a native handle that has value 0 after object destruction
    // This path is used as default in following member functions :
    // createAndSaveActionsJson(InstalledPackage[] aInstalledPackages)
    private String mActionJsonFullPath;

    /**
     * Constructor for initialization of the MapUpdate instance.
     * @param observer an observer class that will be notified of update events.
     * @param aLocalMapFolder full path to the local map data.
     * @param aRemoteMapFolder full path to local store for downloaded data.
     * @param aMetadataFolder folder for the update metadata
     * @param aUpdateCacheFilePath full path to the update cache file
     * @param aUpdateServerUrl the update URL as read from the resource of the App.
     * @param aSqliteTempdbDirectoryPath directory path where a temporary database file will be created
     * @param aServerCertificatePath full path to the app specific server certificate as read from the resources of the App.
     * @param aLanguageCode ISO 639-1 language code
     * @param aCountryCode ISO 3166-1 country code
     */
    public MapUpdate(MapUpdateObserver observer,
                     String aLocalMapFolder,
                     String aRemoteMapFolder,
                     String aMetadataFolder,
                     String aUpdateCacheFilePath,
                     String aUpdateServerUrl,
                     String aSqliteTempdbDirectoryPath,
                     String aServerCertificatePath,
                     String aLanguageCode,
                     String aCountryCode) {
      // A fair lock grants access roughly in arrival order. A steady stream of read-locked calls
      // such as run() therefore cannot keep close() waiting for the write lock indefinitely.
      mNativeHandleLock = new ReentrantReadWriteLock(true);
      // The lock must exist before any other method can run. The native instance is created here,
      // and the observer is handed to it at creation time.
      mNativeHandle = MapUpdateInterfaceNative.MapUpdateInterfaceNative_create(observer,
                                             aLocalMapFolder,
                                             aRemoteMapFolder,
                                             aMetadataFolder,
                                             aUpdateCacheFilePath,
                                             aUpdateServerUrl,
                                             aServerCertificatePath,
                                             aLanguageCode,
                                             aCountryCode);
      // Only the remote map folder is kept. It is the default target of
      // createAndSaveActionsJson(InstalledPackage[]), so that overload writes there rather than to
      // a caller-chosen path.
      mActionJsonFullPath = aRemoteMapFolder;
      // The SQLite temp directory is not part of the create call. It goes through a separate
      // native call that takes no handle, and it runs after the instance is created.
      MapUpdateInterfaceNative.MapUpdateInterfaceNative_setSqliteTemporaryFolder(aSqliteTempdbDirectoryPath);
    }

    @Override
    public void close() {
      // Set the flag before taking the write lock so that calls arriving from now on skip the
      // native layer at once instead of queueing behind close(). Calls that already hold the read
      // lock still finish first.
      mDestroying = true;
      // The write lock waits until every in-flight read-locked native call has returned. The
      // handle is therefore never destroyed while another thread is still using it.
      mNativeHandleLock.writeLock().lock();
      try {
        long mapUpdateHandle = mNativeHandle;
        // The handle is zeroed before destroy runs, and inside the same lock. Any later read of
        // mNativeHandle therefore sees 0, never a handle that has been or is being freed.
        mNativeHandle = 0L;
        // A second close() finds mNativeHandle already 0 and passes 0 here. Nothing on the Java
        // side stops a repeated destroy call.
        MapUpdateInterfaceNative.MapUpdateInterfaceNative_destroy(mapUpdateHandle);
      } finally {
        mNativeHandleLock.writeLock().unlock();
      }
    }

    @Override
    public long getHandle() {
        // This read takes no lock. After close() has begun it returns 0 even if the native handle
        // has not yet been zeroed, so callers never obtain a handle that is about to be destroyed.
        return mDestroying ? 0L : mNativeHandle;
    }

    /**
     * Sets the observer for a MapUpdate instance.
     *
     * @param observer an observer class that will be notified of update events.
     */
    public void setObserver(MapUpdateObserver observer) {
        // All handle-based methods follow this pattern: check the flag, take the read lock, call
        // native, unlock in finally. Many such calls may run concurrently with each other, but
        // none of them overlaps close().
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                // This read of mNativeHandle is inside the lock, so it yields either the live
                // handle or 0 after close(). It never sees a handle in the middle of destruction.
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_setObserver(mNativeHandle, observer);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Returns all updates at the relevant Hermes server(s).
     * Results (for each update) are returned in the
     * <code>MapUpdateObserver.updateCatalog</code>  methods.
     */
    public void getRemovalAndUpdatePackagesCatalog() {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_getRemovalAndUpdatePackagesCatalog(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Request a list of all installed regions of installed products.
     * For each region, the list of installed packages, e.g. navigation and POI, is returned.
     * In case of an error the list will be empty.
     * If no products are installed, no update requests have been performed yet or the map folder has been deleted an empty list is returned.
     */
    public void getInstalledProductRegions() {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_getInstalledProductRegions(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Fetch all relevant files for this package, into the local cache.
     * This function may be called for a currently available update
     * (returned by <code>MapUpdateObserver.updateCatalog</code>).
     * If the local cache folder is not large enough, the fetching will fail with an EErrorNoStorageSpace callback on the
     * <code>MapUpdateObserver.jobFinished</code> method.
     * Results are returned in the <code>MapUpdateObserver.jobFinished</code> method.
     * @param aPackageId the id of the selected package (uniquely identifies the update package, in accordance to NDS USC rules).
     * @return the jobId for tracking back to MapUpdateObserver.jobFinished
     */
    public long fetchJob(long aPackageId) {
        // After close(), 0 is returned without calling native code. A caller cannot tell it apart
        // from a native result of 0, so it is not a valid job id to track.
        long res = 0L;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_fetchJob(mNativeHandle, aPackageId);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /**
     * Delete all files of the given package id in the local cache.
     * This function may be called for a currently available update
     * (returned by <code>MapUpdateObserver.updateCatalog</code>).
     * In general, you should only request for deletion packages which were successfully fetched first.
     * Results are returned in the <code>MapUpdateObserver.jobFinished</code> method.
     *
     * @param aPackageId the id of the selected package (uniquely identifies the update package, in accordance to NDS USC rules).
     * @return the jobId for tracking back to MapUpdateObserver.jobFinished
     */
    public long deleteFetchedJob(long aPackageId) {
        long res = 0L;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_deleteFetchedJob(mNativeHandle, aPackageId);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /**
     * Cancels a running fetch job.
     * <code>MapUpdateObserver.jobFinished</code> will be called with an EErrorJobCancelled error
     * @param aJobId the id of the job to cancel
     * @return boolean for success of the operation. True -> success, False -> failed
     */
    public boolean cancelJob(long aJobId) {
        // After close(), the result is false, just as if the cancellation had failed.
        boolean res = false;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_cancelJob(mNativeHandle, aJobId);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /**
     * Trim catalog files which are not needed anymore.
     *
     * @param aCopyCatalogs flag passed on to the native trim operation.
     *
     * @return number of files removed
     */
    public int trimCatalogs(boolean aCopyCatalogs) {
        // After close(), the result is 0, the same as when nothing was trimmed.
        int res = 0;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_trimCatalogs(mNativeHandle, aCopyCatalogs);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

   /* End of updatecatalog related functions  ------------------------------------------------*/

    /**
     * Returns the Map Update version.
     */
    public String getVersion() {
        // After close(), the result is an empty string rather than null, so callers can use the
        // result without a null check.
        String res = "";
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_getVersion(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /**
     * Returns the Map Update UniqueId.
     */
    public String getUniqueId() {
        String res = "";
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_getUniqueId(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /* Free Map Space Management related functions  ------------------------------------------------*/

    /**
     * Gets the free map space on bytes
     * @return the free space on bytes
     */
    public long getFreeMapSpace() {
        // After close(), all three space getters return 0 bytes without querying the native layer.
        long res = 0L;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_getFreeMapSpace(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /**
     * Gets the used map space on bytes
     * @return the used space on bytes
     */
    public long getUsedMapSpace() {
        long res = 0L;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_getUsedMapSpace(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /**
     * Gets the size of the files on the temporary storage path, i.e. files with *.npa extension.
     * @return the size occupied by such files on bytes
     */
    public long getTempMapSpace() {
        long res = 0L;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_getTempMapSpace(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    /* End of Free Map Space Management related functions  ------------------------------------------------*/

    /**
     * Call periodically to have the C++ MapUpdate schedule its jobs
     */
    public void run() {
        // This is meant to be called periodically. Once close() has started, it becomes a no-op,
        // so a timer that keeps firing after close() does not touch the destroyed instance.
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_run(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Creates a JSON string representing the provided {@link InstalledPackage} array.
     * @param aInstalledPackages the InstalledPackage array
     * @return the JSON string representing the provided {@link InstalledPackage} array.
     *
     */
    public String createActionsJson(InstalledPackage[] aInstalledPackages) {
        // This is a static native call that uses no handle and takes no lock. It therefore also
        // works before construction completes and after close().
        return MapUpdateInterfaceNative.MapUpdateInterfaceNative_createActionsJson(aInstalledPackages);
    }

    /**
     * Creates an InstalledPackage array from input aJson
     * @param aJson the string holding update packages data
     * @return parsed InstalledPackage array from input aJson
     */
    public InstalledPackage[] parseActionsJson(String aJson) {
        // Like createActionsJson, this does not depend on the instance state and still runs after
        // close().
        return MapUpdateInterfaceNative.MapUpdateInterfaceNative_parseActionsJson(aJson);
    }

    /**
     * Creates and saves the JSON data for provided {@link InstalledPackage} array.
     * The path used is the aRemoteMapFolder parameter provided in the constructor of {@link MapUpdate}
     * @param aInstalledPackages the InstalledPackage array
     * @return true if the file is saved successfully; false in case of an error.
     *
     */
    public boolean createAndSaveActionsJson(InstalledPackage[] aInstalledPackages) {
        // The default target is the aRemoteMapFolder value given to the constructor. This call
        // also takes no lock and still runs after close().
        return MapUpdateInterfaceNative.MapUpdateInterfaceNative_createAndSaveActionsJson(aInstalledPackages, mActionJsonFullPath);
    }

    /**
     * Creates and saves the JSON data for provided {@link InstalledPackage} array into aFilePathName.
     * @param aInstalledPackages the InstalledPackage array
     * @param aFilePathName the name of the file which the method will save the JSON data to.
     * @return true if the file is saved successfully; false in case of an error.
     *
     */
    public boolean createAndSaveActionsJson(InstalledPackage[] aInstalledPackages, String aFilePathName) {
        return MapUpdateInterfaceNative.MapUpdateInterfaceNative_createAndSaveActionsJson(aInstalledPackages, aFilePathName);
    }

    /**
     * Sets the action to initiate a map restore
     * @param installedPackage the InstalledPackage to be restored
     *
     */
    public void restoreMap(InstalledPackage installedPackage) {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_restoreMap(mNativeHandle, installedPackage);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Sets the action to initiate a map removal
     * @param installedPackage the InstalledPackage to be deleted
     *
     */
    public void deleteMap(InstalledPackage installedPackage) {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_deleteMap(mNativeHandle, installedPackage);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Sets the action to initiate a map update
     * @param installedPackage the InstalledPackage to be updated
     *
     */
    public void updateMap(InstalledPackage installedPackage) {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_updateMap(mNativeHandle, installedPackage);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }


    /**
     * Cancels the fetching of a map.
     * @param installedPackage the InstalledPackage to cancel map update
     * @return boolean for success of the operation. True -> success, False -> failed
     *
     */
    public boolean cancelMapUpdate(InstalledPackage installedPackage) {
        boolean res = false;
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                res = MapUpdateInterfaceNative.MapUpdateInterfaceNative_cancelMapUpdate(mNativeHandle, installedPackage);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return res;
    }

    public InstalledPackage[] createQueueStash(InstalledPackage installedPackage, int taskType) {
        InstalledPackage[] ips;
        // After close(), an empty array is returned instead of calling native code. The Java side
        // itself therefore never returns null here.
        if (mDestroying) {
            ips = new InstalledPackage[0];
        } else {
            mNativeHandleLock.readLock().lock();
            try {
                ips = MapUpdateInterfaceNative.MapUpdateInterfaceNative_createQueueStash(mNativeHandle, installedPackage, taskType);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
        return ips;
    }

    /**
     * Retries all stashed map requests.
     *
     * */
    public void retryAllStashedMapRequests() {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_retryAllStashedMapRequests(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Cancels all stashed map requests.
     *
     * */
    public void cancelAllStashedMapRequests() {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_cancelAllStashedMapRequests(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    public void setPreferredUpdateType(int aPreferredUpdateType) {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                MapUpdateInterfaceNative.MapUpdateInterfaceNative_setPreferredUpdateType(mNativeHandle,
                        aPreferredUpdateType);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }
}
