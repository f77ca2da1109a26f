package com.obsatro.idxlibrary;

/**
 * Interface for the internal IDX methods of internal IDX libraries including:
 * {@link com.obsatro.idxlibrary.IDXUserData}, {@link com.obsatro.idxlibrary.IDXMeta}.
 */
public interface IDXInterface {

    /**
     * Destruct and clean up the IDX library interface.
     */
    void close();

    /**
     * Get the handle containing native IDX manager library information.
     *
     * @return the handle.
     */
    long getHandle();
}
