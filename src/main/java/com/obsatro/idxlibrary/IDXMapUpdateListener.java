package com.obsatro.idxlibrary;

/**
 * Listener interface related to map update at the JNI level
 * for map update callback functions to a tablet.
 */
public interface IDXMapUpdateListener {

    /**
     * Map meta data content was fetched.
     */
    void onMapMetaDataFolderFetched();

    /**
     * The map meta data folder content has changed.
     */
    void onNotifyMapMetaDataChanged();
}
