/*
 * Immutable holder for one string, set in the constructor and read back unchanged.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.events;

public class MetaDataEvent {

    private final String mMetaData;

    public MetaDataEvent(String metaData) {
        mMetaData = metaData;
    }

    public String getMetaData() {
        return mMetaData;
    }
}
