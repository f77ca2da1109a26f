package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.jni.IDXMetaInterfaceNative;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Representation of the IL IDX Meta interface for communication with the IDX Manager.
 * The implementation of the interface is in the native IDX Manager library.
 * This class is the glue layer providing JNI interfaces.
 */
public class IDXMeta implements IDXInterface {

    /**
     * Class tag.
     */
    private static final String TAG = IDXMeta.class.getSimpleName();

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
     * Forwards calls to the native interface while it is not being destroyed.
     */
    private final IDXMetaMethods mIDXMetaMethods = new IDXMetaMethods() {
        // Every native call goes through this wrapper, so each one shares the destroying check and
        // the read lock.
        @Override
        public int onMethodGetVersion(int requestId) {
            // This stays -1, and no native call is made, once close has begun.
            int res = -1;
            if (!mDestroying) {
                mNativeHandleLock.readLock().lock();
                try {
                    // requestId is not forwarded. The native call takes only the handle.
                    res = IDXMetaInterfaceNative.IDXMetaInterface_getVersion(mNativeHandle);
                } finally {
                    mNativeHandleLock.readLock().unlock();
                }
            }
            return res;
        }

        @Override
        public int onResponseGetVersion(int requestId, int version) {
            int res = -1;
            if (!mDestroying) {
                mNativeHandleLock.readLock().lock();
                try {
                    // The response call forwards requestId along with the version.
                    res = IDXMetaInterfaceNative.IDXMetaInterface_onResponseGetVersion(
                            mNativeHandle, requestId, version);
                } finally {
                    mNativeHandleLock.readLock().unlock();
                }
            }
            return res;
        }
    };

    /**
     * Default constructor.
     *
     * @param metaListener JNI IDXMeta implementation of the listener.
     * @param jsonListener Listener for JNI IDXJSONStream callbacks, which gets the raw JSON
     *                     message sent by the IDX JSON Stream
     */
    public IDXMeta(IDXMetaMethods metaListener, IIDXJSONStreamListener jsonListener) {
        mNativeHandle = IDXMetaInterfaceNative
                .IDXMetaInterface_create(metaListener, jsonListener);
    }

    /**
     * Disconnect and destroy IDX Meta interface.
     */
    @Override
    public void close() {
        // The flag is set before the write lock so new callers skip the native call. The lock then
        // waits for running calls before destroy.
        mDestroying = true;
        mNativeHandleLock.writeLock().lock();
        try {
            // The handle is zeroed under the lock, so a reader that was already past the flag
            // check sees 0, not a destroyed handle.
            long handle = mNativeHandle;
            mNativeHandle = 0;
            IDXMetaInterfaceNative.IDXMetaInterface_destroy(handle);
        } finally {
            mNativeHandleLock.writeLock().unlock();
        }
    }

    @Override
    public long getHandle() {
        // This returns 0 from the start of close, which IDXManager relies on to unregister before
        // closing.
        return mDestroying ? 0 : mNativeHandle;
    }
    /**
     * Get the IDX protocol version from the server.
     * <p/>
     *
     * @return IDX protocol version
     */
    public int getVersion() {
        // -1 stands for a locally started request. After close this returns -1 instead of a
        // version.
        return mIDXMetaMethods.onMethodGetVersion(-1);
    }

    /**
     * Set the version of the IDX protocol provided by the server.
     *
     * @param requestId The request id.
     * @param idxVersion Server IDX protocol version.
     */
    public void onResponseGetVersion(int requestId, int idxVersion) {
        // The native status code is dropped.
        mIDXMetaMethods.onResponseGetVersion(requestId, idxVersion);
    }

    /**
     * Retrieve the version number of the IDX protocol currently supported by the server.
     * <p/>
     *
     * @return IDX protocol version
     */
    public static int getRemoteIDXVersion() {
        // The static calls take no handle, so they work without an instance and are not gated by
        // close or the lock.
        return IDXMetaInterfaceNative.IDXMetaInterface_getRemoteIDXVersion();
    }

    /**
     * Set the version number of the IDX protocol currently supported by the server.
     * <p/>
     *
     * @param idxVersion IDX protocol version
     */
    public static void setRemoteIDXVersion(int idxVersion) {
        IDXMetaInterfaceNative.IDXMetaInterface_setRemoteIDXVersion(idxVersion);
    }

    /**
     * Retrieve the version number of the IDX protocol currently supported by the SDK.
     *
     * @return IDX protocol version
     */
    public static int getCurrentIDXVersion() {
        return IDXMetaInterfaceNative.IDXMetaInterface_getCurrentIDXVersion();
    }

    /**
     * Retrieve the minimum IDX protocol version required for compatibility with the SDK.
     *
     * @return minimum IDX protocol version
     */
    public static int getMinimumCompatibleIDXVersion() {
        return IDXMetaInterfaceNative.IDXMetaInterface_getMinimumCompatibleIDXVersion();
    }

}
