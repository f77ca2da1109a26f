package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.jni.IDXMapUpdateInterfaceNative;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Representation of the IL IDX map update interface for communication with the IDX Manager.
 * The implementation of the interface is in the native IDX Manager library.
 * This class is the glue layer providing JNI interfaces for design decisions see
 * {@link com.obsatro.idxlibrary.IDXUserData}.
 */
public class IDXMapUpdate implements IDXInterface {

    /**
     * Class tag.
     */
    private static final String TAG = IDXMapUpdate.class.getSimpleName();

    /**
     * Indicator of destroy.
     */
    private volatile boolean mDestroying = false;

    /**
     * Handle for the JNI interface.
     */
    private long mNativeHandle;

    /**
     * Native object lock.
     */
    private ReentrantReadWriteLock mNativeHandleLock = new ReentrantReadWriteLock(true);

    /**
     * Default constructor.
     *
     * @param mapUpdateListener Listener for native callbacks of map update functions.
     * @param jsonListener      Listener for JNI IDXJSONStream callbacks, which gets the raw JSON
     *                          message sent by the IDX JSON Stream.
     * @param errorListener     Listener for IDX errors.
     * @param rootFolder        Root storage path.
     * @param metaDataFolder    Map meta data folder.
     * @param updateFolder      Update folder.
     */
    public IDXMapUpdate(IDXMapUpdateListener mapUpdateListener, IIDXJSONStreamListener jsonListener,
                        IDXErrorListener errorListener, String rootFolder, String metaDataFolder,
                        String updateFolder) {
        // The listeners go straight to the native side. IDXManager passes its fan-out listeners
        // here.
        mNativeHandle = IDXMapUpdateInterfaceNative.IDXMapUpdateInterface_create(mapUpdateListener,
                jsonListener, errorListener, rootFolder, metaDataFolder, updateFolder);
    }

    /**
     * Disconnect and destroy IDX map update data interface.
     */
    @Override
    public void close() {
        // The flag is set before taking the write lock, so new callers return without queueing.
        // The write lock then waits for in-flight read-locked native calls to finish. The fair
        // lock keeps a stream of readers from starving this writer.
        mDestroying = true;
        mNativeHandleLock.writeLock().lock();
        try {
            // The handle is copied and zeroed under the write lock. A caller that passed the flag
            // check just before close, then got the read lock after it, sees 0 instead of a
            // destroyed handle.
            long handle = mNativeHandle;
            mNativeHandle = 0;
            IDXMapUpdateInterfaceNative.IDXMapUpdateInterface_destroy(handle);
        } finally {
            mNativeHandleLock.writeLock().unlock();
        }
    }

    @Override
    public long getHandle() {
        // This reports 0 from the moment close begins, even before the native destroy runs.
        return mDestroying ? 0 : mNativeHandle;
    }

    /**
     * Fetch map meta data information (folder with information about the map update).
     * The listener {@link IDXMapUpdateListener} provides a callback
     * once the meta data is available.
     */
    public void fetchMapMetaDataFolder() {
        // The flag is only a fast exit. The read lock is what keeps the handle from being
        // destroyed during the native call.
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                IDXMapUpdateInterfaceNative
                        .IDXMapUpdateInterface_fetchMapMetaDataFolder(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }

    /**
     * Notification of available map data to invoke the update procedure.
     */
    public void notifyMapUpdateAvailable() {
        if (!mDestroying) {
            mNativeHandleLock.readLock().lock();
            try {
                IDXMapUpdateInterfaceNative
                        .IDXMapUpdateInterface_notifyMapUpdateAvailable(mNativeHandle);
            } finally {
                mNativeHandleLock.readLock().unlock();
            }
        }
    }
}
