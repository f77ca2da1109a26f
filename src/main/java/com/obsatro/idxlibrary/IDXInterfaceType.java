package com.obsatro.idxlibrary;

/**
 * Enumeration with types specifying the sort of a IDX interface.
 */
public enum IDXInterfaceType {
    /**
     * User data containing key value pairs.
     */
    USER_DATA,

    /**
     * Map update data.
     */
    MAP_UPDATE,

    /**
     * Meta interface data.
     */
    META,
}
