package com.obsatro.commons.idx;

import android.content.Context;
import android.content.SharedPreferences;

import nl.sylevia.commons.logging.Logger;

/**
 * The Class IdxPortAccessor used for storing the idx port number in the shared preferences.
 */
@SuppressWarnings("PMD")
public class IdxPortAccessor {

    /** Name for the idx related preferences. */
    private static final String PREFERENCES_NAME = "idx_accessor";

    /** Key for the idx port. */
    private static final String IDX_PORT_KEY = "idx_port";

    /**
     * Stores the idx port in the shared preferences.
     *
     * @param appContext the app context
     * @param idxPort the idx port
     */
    public static void setIdxPort(final Context appContext, final int idxPort) {
        final SharedPreferences idxPreferences =
                appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = idxPreferences.edit();
        editor.putInt(IDX_PORT_KEY, idxPort);
        // apply writes to disk in the background, but a getIdxPort call in the same process
        // already sees the new value.
        editor.apply();
        Logger.i("Store idxPort = " + idxPort);
    }

    /**
     * Retrieves the stored idx port from the shared preferences.
     *
     * @param appContext the app context
     * @return the idx port
     */
    public static int getIdxPort(final Context appContext) {
        final SharedPreferences idxPreferences =
                appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no port has been stored, which callers cannot tell apart from a stored 0.
        return idxPreferences.getInt(IDX_PORT_KEY, 0);
    }
}
