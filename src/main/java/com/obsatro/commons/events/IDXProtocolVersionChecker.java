package com.obsatro.commons.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class used for storing the values of the IDX protocol verification.
 */
public class IDXProtocolVersionChecker {

    /** Action for SET_IDX_PROTOCOL_MATCH broadcast.  */
    public static final String SET_IDX_PROTOCOL_MATCH = "com.obsatro.mydrive.aivi.SET_IDX_PROTOCOL_MATCH";

    /**
     * Despite its name, this key holds the match flag itself: the stored true means the protocols
     * match.
     */
    private static final String IDX_PROTOCOL_MISMATCH_PREF_KEY = "IDX_PROTOCOL_MISMATCH_PREF_KEY";

    /**
     * Stores the value obtained through the IDX protocol check.
     *
     * @param context         used for obtaining the SharedPreferences
     * @param idxProtocolMatch The status of IDX
     */
    public static void setIdxProtocolMatch(final Context context, final boolean idxProtocolMatch) {
        // Store the protocol match value
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IDX_PROTOCOL_MISMATCH_PREF_KEY, idxProtocolMatch);
        // commit writes synchronously, so receivers of the broadcast that call getIdxProtocolMatch
        // already read the new value.
        editor.commit();

        // broadcast the new value as well
        context.sendBroadcast(new Intent(SET_IDX_PROTOCOL_MATCH));
    }

    /**
     * Retrieves the value for IDX protocol match from the shared preferences.
     *
     * @param context used for obtaining the SharedPreferences
     * @return The stored value for IDX protocol match, true by default
     */
    public static boolean getIdxProtocolMatch(final Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Until a check result is stored, the protocols are assumed to match.
        return sharedPref.getBoolean(IDX_PROTOCOL_MISMATCH_PREF_KEY, true);
    }

}
