package com.obsatro.aivi.idxproxy.navcloud.interfaces;

import android.content.Context;

import com.obsatro.idxlibrary.IDXManager;

/**
 * The Interface that should be used as the interface into the aivi project to start or stop the navcloud synchronization.
 */
public interface INavCloudManager {

    /**
     * Starts.
     *
     * @param context        the context
     * @param mIdxManagerObj the m idx manager obj
     */
    void start(Context context, IDXManager mIdxManagerObj);

    /**
     * Stop.
     */
    void stop();
}
