/*
 * Reads and writes boolean flags in the app's default shared preferences, always through the
 * application context. Writes use apply, so the in-memory value changes at once and disk storage
 * follows asynchronously; a read straight after a store sees the new value.
 */
package com.obsatro.mydrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

/**
 * Helpers for locally storing key/value preference data
 */
public final class Preferences {
    public static final String SHARED_PREFERENCES_PRIVACY_AGREEMENT_ACCEPTED_STATE = "pref_privacy_agreement_state";

    public static void storeBooleanPreference(final @NonNull Context aContext, final String aPrefKey, final boolean aValue) {
        final Context lAppContext = aContext.getApplicationContext();
        SharedPreferences lSharedPref = PreferenceManager.getDefaultSharedPreferences(lAppContext);
        SharedPreferences.Editor lpreferenceEditor = lSharedPref.edit();
        lpreferenceEditor.putBoolean(aPrefKey, aValue).apply();
    }

    public static boolean getBooleanPreference(final @NonNull Context aContext, final String aPrefKey, final boolean aDefaultValue) {
        final Context appContext = aContext.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // aDefaultValue is returned only when the key has never been stored.
        return sharedPref.getBoolean(aPrefKey, aDefaultValue);
    }
}
