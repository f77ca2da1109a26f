package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.jni.IDXUserDataInterfaceNative;
import com.obsatro.idxlibrary.types.UserData;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Representation of the IL IDX user data interface for communication with the IDX Manager.
 * The implementation of the interface is in the native IDX Manager library.
 * This class is the glue layer providing JNI interfaces.
 * <p/>
 * User data consists of key-value pairs, where keys are defined in the IL
 * IDX 2.0 specification.
 * <p/>
 * Responses from the server containing user data are passed to the callback
 * {@link IDXUserData#onResponseGetUserData(int, UserData[])}.
 */
public class IDXUserData implements IDXInterface {

    /**
     * Class tag.
     */
    private static final String TAG = IDXUserData.class.getSimpleName();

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
    private final IDXUserDataMethods mIDXUserDataMethods = new IDXUserDataMethods() {
        // Every native call passes through here for the shared destroying check and read lock.
        // Outgoing requests do not forward requestId.
        @Override
        public int onMethodGetUserData(int requestId, int[] types) {
            // This stays -1, and no native call is made, once close has begun.
            int res = -1;
            if (!mDestroying) {
                mNativeHandleLock.readLock().lock();
                try {
                    res = IDXUserDataInterfaceNative.IDXUserDataInterface_getUserData(
                            mNativeHandle, types);
                } finally {
                    mNativeHandleLock.readLock().unlock();
                }
            }
            return res;
        }

        @Override
        public int onResponseGetUserData(int requestId, UserData[] userData) {
            int res = -1;
            if (!mDestroying) {
                mNativeHandleLock.readLock().lock();
                try {
                    // Response calls forward requestId, unlike the outgoing get and set calls.
                    res = IDXUserDataInterfaceNative
                            .IDXUserDataInterface_onReponseUserData(
                            mNativeHandle, requestId, userData);
                } finally {
                    mNativeHandleLock.readLock().unlock();
                }
            }
            return res;
        }

        @Override
        public int onMethodSetUserData(int requestId, UserData[] userData) {
            int res = -1;
            if (!mDestroying) {
                mNativeHandleLock.readLock().lock();
                try {
                    res = IDXUserDataInterfaceNative.IDXUserDataInterface_setUserData(
                            mNativeHandle, userData);
                } finally {
                    mNativeHandleLock.readLock().unlock();
                }
            }
            return res;
        }

        @Override
        public int onResponseSetUserData(int requestId) {
            int res = -1;
            if (!mDestroying) {
                mNativeHandleLock.readLock().lock();
                try {
                    res = IDXUserDataInterfaceNative
                            .IDXUserDataInterface_onReponseSetUserData(
                            mNativeHandle, requestId);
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
     * @param userDataListener JNI IDXUserData implementation of the listener.
     * @param jsonListener     Listener for JNI IDXJSONStream callbacks, which gets the raw JSON
     *                         message sent by the IDX JSON Stream
     */
    public IDXUserData(IDXUserDataMethods userDataListener, IIDXJSONStreamListener jsonListener) {
        mNativeHandle = IDXUserDataInterfaceNative
                .IDXUserDataInterface_create(userDataListener, jsonListener);
    }

    /**
     * Disconnect and destroy IDX user data interface.
     */
    @Override
    public void close() {
        // The flag is set before the write lock so new callers exit at once. The lock waits for
        // running native calls before destroy, and fairness keeps readers from starving it.
        mDestroying = true;
        mNativeHandleLock.writeLock().lock();
        try {
            // The handle is zeroed under the lock, so a reader that passed the flag check early
            // sees 0 rather than a destroyed handle.
            long handle = mNativeHandle;
            mNativeHandle = 0;
            IDXUserDataInterfaceNative.IDXUserDataInterface_destroy(handle);
        } finally {
            mNativeHandleLock.writeLock().unlock();
        }
    }

    @Override
    public long getHandle() {
        // This returns 0 from the start of close, before the native destroy completes.
        return mDestroying ? 0 : mNativeHandle;
    }

    /**
     * Get user data.
     * <p/>
     *
     * @param types Types of the requested user data.
     * @return Status code.
     */
    public int getUserData(final int[] types) {
        // -1 marks a locally started request. The result is -1 without a native call after close.
        return mIDXUserDataMethods.onMethodGetUserData(-1, types);
    }

    /**
     * Set user data.
     * <p/>
     *
     * @param userData Array of user data records.
     * @return Status code.
     */
    public int setUserData(final UserData[] userData) {
        return mIDXUserDataMethods.onMethodSetUserData(-1, userData);
    }

    /**
     * Response containing requested user data.
     * <p/>
     *
     * @param userData IDX list of user data.
     */
    public void onResponseGetUserData(final int requestId, final UserData[] userData) {
        // The native status code is dropped, and so is the one in onResponseSetUserData.
        mIDXUserDataMethods.onResponseGetUserData(requestId, userData);
    }

    /**
     * Response to a set user data request.
     * <p/>
     */
    public void onResponseSetUserData(final int requestId) {
        mIDXUserDataMethods.onResponseSetUserData(requestId);
    }

}
