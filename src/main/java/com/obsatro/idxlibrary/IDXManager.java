package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.types.UserData;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Container for the IDX manager Library interfaces.
 * <p/>
 * See the IL IDX 2.0 protocol documentation
 * regarding the structure of messages between the client -- Tablet, and the server -- VI.
 */
public class IDXManager {

    /**
     * User data.
     */
    private IDXUserData mIdxUserData = null;

    /**
     * IDX Meta.
     */
    private IDXMeta mIdxMeta = null;

    /**
     * Map update data.
     */
    private IDXMapUpdate mIdxMapUpdate = null;

    /**
     * JSON and communication layer.
     */
    private IDXJSONStream mIdxJsonStream = null;

    /**
     * Collection of listeners for callbacks related to user data.
     */
    private final Set<IDXUserDataMethods> mUserDataListeners =
            new CopyOnWriteArraySet<IDXUserDataMethods>();

    /**
     * Collection of listeners for callbacks related to IDX Meta.
     */
    private final Set<IDXMetaMethods> mMetaListeners =
            new CopyOnWriteArraySet<IDXMetaMethods>();

    /**
     * Collection of listeners for callbacks related to map update.
     */
    private final Set<IDXMapUpdateListener> mMapUpdateListeners =
            new CopyOnWriteArraySet<IDXMapUpdateListener>();

    /**
     * Collection of listeners for callbacks related to IDX (fatal) errors.
     */
    private final Set<IDXErrorListener> mErrorListeners =
            new CopyOnWriteArraySet<IDXErrorListener>();

    /**
     * Internal user data JNI listener, propagating to all registered listeners.
     *
     * @see IDXManager#register(IDXUserDataMethods)
     */
    private final IDXUserDataMethods mIDXUserDataListener = new IDXUserDataMethods() {
        // Each callback fans out to every registered listener, ignores the listeners' status codes
        // and reports 0 to the native side. CopyOnWriteArraySet lets a listener register or
        // unregister during a callback without a ConcurrentModificationException. A listener added
        // mid-dispatch is not seen by that pass.
        @Override
        public int onMethodGetUserData(final int requestId, final int[] types) {
            for (final IDXUserDataMethods listener : mUserDataListeners) {
                listener.onMethodGetUserData(requestId, types);
            }
            // The result is 0 even with no listeners registered, or when a listener returns -1.
            return 0;
        }

        @Override
        public int onResponseGetUserData(final int requestId, final UserData[] userData) {
            for (final IDXUserDataMethods listener : mUserDataListeners) {
                listener.onResponseGetUserData(requestId, userData);
            }
            return 0;
        }

        @Override
        public int onMethodSetUserData(final int requestId, final UserData[] userData) {
            for (final IDXUserDataMethods listener : mUserDataListeners) {
                listener.onMethodSetUserData(requestId, userData);
            }
            return 0;
        }

        @Override
        public int onResponseSetUserData(final int requestId) {
            for (final IDXUserDataMethods listener : mUserDataListeners) {
                listener.onResponseSetUserData(requestId);
            }
            return 0;
        }
    };

    /**
     * Internal IDX Meta JNI listener, propagating to all registered listeners.
     * See {@link IDXManager#register(IDXMetaMethods)}
     */
    private final IDXMetaMethods mIDXMetaListener = new IDXMetaMethods() {
        @Override
        public int onMethodGetVersion(final int requestId) {
            for (final IDXMetaMethods listener : mMetaListeners) {
                listener.onMethodGetVersion(requestId);
            }
            return 0;
        }

        @Override
        public int onResponseGetVersion(final int requestId, final int version) {
            for (final IDXMetaMethods listener : mMetaListeners) {
                listener.onResponseGetVersion(requestId, version);
            }
            return 0;
        }
    };

    /**
     * Internal map update JNI listener, propagating to all registered listeners.
     * See {@link IDXManager#register(IDXMapUpdateListener)}.
     */
    private final IDXMapUpdateListener mIDXMapUpdateListener =
            new IDXMapUpdateListener() {
                // With no map update listeners registered, these events are dropped.
                @Override
                public void onMapMetaDataFolderFetched() {
                    for (final IDXMapUpdateListener listener: mMapUpdateListeners) {
                        listener.onMapMetaDataFolderFetched();
                    }
                }

                @Override
                public void onNotifyMapMetaDataChanged() {
                    for (final IDXMapUpdateListener listener: mMapUpdateListeners) {
                        listener.onNotifyMapMetaDataChanged();
                    }
                }
            };

    /**
     * Internal error JNI listener, propagating to all registered listeners.
     * See {@link IDXManager#register(IDXErrorListener)}.
     */
    private final IDXErrorListener mIDXErrorListener = new IDXErrorListener() {
        // Only IDXMapUpdate receives this listener, so errors reach registered error listeners
        // only from the map update interface.
        @Override
        public void onError(int errorType, int requestId) {
            for (final IDXErrorListener listener: mErrorListeners) {
                listener.onError(errorType, requestId);
            }
        }
    };

    /**
     * IDXManager constructor.
     *
     * @param jsonStreamListener
     *            Listener for callbacks which gets the raw JSON message sent by the IDX JSON
     *            Stream
     * @param rootFolder Root storage path.
     * @param metaDataFolder Path to the map meta data folder.
     * @param updateFolder Path to the update folder.
     */
    public IDXManager(final IIDXJSONStreamListener jsonStreamListener, final String rootFolder,
                      final String metaDataFolder, final String updateFolder) {

        // The native side gets these internal fan-out listeners, not the caller's, so listeners
        // registered later through register() still receive callbacks. All interfaces share the
        // caller's jsonStreamListener.
        mIdxJsonStream = new IDXJSONStream(jsonStreamListener);
        mIdxUserData = new IDXUserData(mIDXUserDataListener, jsonStreamListener);
        mIdxMeta = new IDXMeta(mIDXMetaListener, jsonStreamListener);
        mIdxMapUpdate = new IDXMapUpdate(mIDXMapUpdateListener, jsonStreamListener, mIDXErrorListener,
                rootFolder, metaDataFolder, updateFolder);

        // Registration has to follow creation. getHandle returns the native handle only while an
        // interface is not closing, and 0 afterwards.
        mIdxJsonStream.register(mIdxUserData.getHandle());
        mIdxJsonStream.register(mIdxMeta.getHandle());
        mIdxJsonStream.register(mIdxMapUpdate.getHandle());
    }

    /**
     * IDXManager destructor.
     */
    public void close() {
        // Unregistering runs in reverse registration order and before any close. Once an interface
        // is closing, its getHandle returns 0, so unregistering afterwards would pass 0 instead of
        // the registered handle.
        mIdxJsonStream.unregister(mIdxMapUpdate.getHandle());
        mIdxJsonStream.unregister(mIdxMeta.getHandle());
        mIdxJsonStream.unregister(mIdxUserData.getHandle());

        // The stream is destroyed before the interfaces it routed to, so nothing is routed to a
        // destroyed interface.
        mIdxJsonStream.close();
        mIdxUserData.close();
        mIdxMeta.close();
        mIdxMapUpdate.close();

        // Listeners are cleared last. Callbacks from here on reach no external listener.
        mUserDataListeners.clear();
        mMetaListeners.clear();
        mMapUpdateListeners.clear();
        mErrorListeners.clear();
    }

    /**
     * Register a user data listener.
     *
     * @param userDataMethods
     *            The listener for user data.
     */
    public void register(final IDXUserDataMethods userDataMethods) {
        // Set semantics: adding the same listener twice keeps one entry, so it is called once per
        // event and one unregister removes it.
        mUserDataListeners.add(userDataMethods);
    }

    /**
     * Register an IDX Meta listener.
     *
     * @param metaMethods
     *            The IDX Meta listener.
     */
    public void register(final IDXMetaMethods metaMethods) {
        mMetaListeners.add(metaMethods);
    }

    /**
     * Register a map update listener.
     *
     * @param mapUpdateListener
     *            The map update listener.
     */
    public void register(final IDXMapUpdateListener mapUpdateListener) {
        mMapUpdateListeners.add(mapUpdateListener);
    }

    /**
     * Register a IDX error listener.
     *
     * @param errorListener
     *            The IDX error listener.
     */
    public void register(final IDXErrorListener errorListener) {
        mErrorListeners.add(errorListener);
    }

    /**
     * Unregister a user data listener.
     *
     * @param userDataMethods
     *            The listener for user data.
     */
    public void unregister(final IDXUserDataMethods userDataMethods) {
        mUserDataListeners.remove(userDataMethods);
    }

    /**
     * Unregister an IDX Meta listener.
     *
     * @param metaMethods
     *            The IDX Meta listener.
     */
    public void unregister(final IDXMetaMethods metaMethods) {
        mMetaListeners.remove(metaMethods);
    }

    /**
     * Unregister a map update listener.
     *
     * @param mapUpdateListener
     *            The map update listener.
     */
    public void unregister(final IDXMapUpdateListener mapUpdateListener) {
        mMapUpdateListeners.remove(mapUpdateListener);
    }

    /**
     * Unregister a IDX error listener.
     *
     * @param errorListener
     *            The IDX error listener.
     */
    public void unregister(final IDXErrorListener errorListener) {
        mErrorListeners.remove(errorListener);
    }

    /**
     * Retrieves the IDXUserData interface.
     *
     * @return Reference to the IDXUserData interface.
     */
    public IDXUserData getIDXUserDataInterface() {
        // The interfaces are still returned after close. Their calls then return -1 or do nothing,
        // because their destroying flag is set.
        return mIdxUserData;
    }

    /**
     * Retrieves the IDXMeta interface.
     *
     * @return Reference to the IDXMeta interface.
     */
    public IDXMeta getIDXMetaInterface() {
        return mIdxMeta;
    }

    /**
     * Retrieves the IDXMapUpdate interface.
     *
     * @return Reference to the IDXMapUpdate interface.
     */
    public IDXMapUpdate getIDXMapUpdateInterface() {
        return mIdxMapUpdate;
    }

    /**
     * Retrieves the IDXJSONStream interface.
     *
     * @return Reference to the IDXJSONStream interface.
     */
    public IDXJSONStream getIDXJSONStreamInterface() {
        return mIdxJsonStream;
    }
}
