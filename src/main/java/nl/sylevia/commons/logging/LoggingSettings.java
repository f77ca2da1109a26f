/*
 * Reads the private "Logging" shared preferences and pushes the stored values into process-wide
 * static settings: the level string goes into Logger.logLevel and the dumper flag into
 * DataDumper.ENABLED. Keys that are absent leave the current values untouched, so defaults set
 * elsewhere survive. readAndApplySettings has to run before any logging that should follow the
 * stored level.
 */
package nl.sylevia.commons.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class LoggingSettings {
    private static final String SHARED_PREFERENCES_NAME = "Logging";
    /**
     * The stored value is matched case-insensitively, so "Debug" and "DEBUG" both select
     * LogLevel.d.
     */
    private static final String SHARED_PREFERENCES_LOGLEVEL = "loglevel"; // "warning" "error" "info" "debug" "verbose"
    private static final String LOGLEVEL_WARNING = "warning";
    private static final String LOGLEVEL_ERROR = "error";
    private static final String LOGLEVEL_INFO = "info";
    private static final String LOGLEVEL_DEBUG = "debug";
    private static final String LOGLEVEL_VERBOSE = "verbose";
    private static final String SHARED_PREFERENCES_DATADUMPER_ENABLED = "datadumper_enabled";

    /** Get logging level from preferences. */
    public static void readAndApplySettings(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
            SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Set loglevel
        setLogLevel(prefs);

        // Set datadumper enabled/disabled
        setDataDumperEnabled(prefs);
    }

    /** Read datadumper setting from preferences. */
    private static void setDataDumperEnabled(final SharedPreferences prefs) {
        // Using the current flag as the fallback means a missing key keeps whatever
        // DataDumper.ENABLED already holds.
        final boolean enabled = prefs.getBoolean(SHARED_PREFERENCES_DATADUMPER_ENABLED, DataDumper.ENABLED);
        DataDumper.ENABLED = enabled;
    }

    /** Read loglevel setting from preferences. */
    private static void setLogLevel(final SharedPreferences prefs) {
        // A null result means no level was ever stored, and the level is then left as it is
        // without any message.
        final String loglevelStr = prefs.getString(SHARED_PREFERENCES_LOGLEVEL, null);
        if (loglevelStr != null) {
            // Lowercasing with Locale.US keeps the comparison stable under locales such as
            // Turkish, where "I" would otherwise not lower to "i".
            if (loglevelStr.toLowerCase (Locale.US).equals(LOGLEVEL_VERBOSE)) {
                Logger.logLevel = Logger.LogLevel.v;
            } else if (loglevelStr.toLowerCase (Locale.US).equals(LOGLEVEL_WARNING)) {
                Logger.logLevel = Logger.LogLevel.w;
            } else if (loglevelStr.toLowerCase (Locale.US).equals(LOGLEVEL_ERROR)) {
                Logger.logLevel = Logger.LogLevel.e;
            } else if (loglevelStr.toLowerCase (Locale.US).equals(LOGLEVEL_INFO)) {
                Logger.logLevel = Logger.LogLevel.i;
            } else if (loglevelStr.toLowerCase (Locale.US).equals(LOGLEVEL_DEBUG)) {
                Logger.logLevel = Logger.LogLevel.d;
            } else {
                // Any other string keeps the previous level. This message uses error priority, the
                // highest one, so it passes the level filter whatever level is set.
                Logger.e("Could not read loglevel from preferences file, defaulting to LogLevel.%s", Logger.logLevel.name());
            }
        }
    }
}
