package com.obsatro.mapupdatelibrary;

/**
 * Common interface for any class of the MapUpdate Service Interface
 */
public interface MapUpdateInterface {
    /** Close and destroy the object */
    void close();

    /** Get the C++ object handle for this object */
    long getHandle();
}
