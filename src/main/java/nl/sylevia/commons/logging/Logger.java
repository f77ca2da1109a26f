package nl.sylevia.commons.logging;

/** Logger class that uses Log annotation to determine log tag. Otherwise works exactly like {@link android.util.Log}.
 * <br>Please note that the order of annotations are checked as follows:<br>
 * <ul>
 *     <li>Tag from {@link Log} annotation from caller class</li>
 *     <li>Simple class name of caller class</li>
 *     <li>Full class name of caller class, shorted to last part (part after '.')</li>
 * </ul><br>
 * Getting the calling class is done by inspecting the stack trace of the current thread, which is expensive.
 * There is signifcant overhead using this Logger.
 */
@SuppressWarnings("PMD.BooleanGetMethodName")
public final class Logger {
    /** Use default tag for android.util.Log. */
    private static final String DEFAULT_LOGTAG = "";

    /** Order in list indicates priority! */
    public enum LogLevel {
        /**
         * Priorities run d (0) < v (1) < i (2) < w (3) < e (4), so debug ranks below verbose: a
         * threshold of v drops d calls. mayLog compares these numbers, not declaration order.
         */
        d (0),
        v (1),
        i (2),
        w (3),
        e (4);

        private final int prio;

        LogLevel(int prio) {
            this.prio = prio;
        }

        @SuppressWarnings({"checkstyle:javadocmethod", "checkstyle:javadocvariable", "WeakerAccess"})
        public int getPrio() {
            return prio;
        }
    }

    /** Use to overide loglevel. */
    // CHECKSTYLE:OFF VisibilityModifier
    public static LogLevel logLevel = LogLevel.i;
    // CHECKSTYLE:ON

    /** Do not instantiate this class. */
    private Logger() {
    }

    /** Replacement for android.util.Log.d(), with more flexible log tag annotation. */
    public static void d(final String msg) {
        // The level check comes first so the stack walk in getTag is only paid for messages that
        // are actually written.
        if (mayLog(LogLevel.d)) {
            android.util.Log.d(getTag(), msg);
        }
    }

    /** Replacement for android.util.Log.d(), with more flexible log tag annotation. */
    public static void d(final Throwable tr, final String msg) {
        if (mayLog(LogLevel.d)) {
            android.util.Log.d(getTag(), msg, tr);
        }
    }

    /** Replacement for android.util.Log.d(), with more flexible log tag annotation and
     * using String.format(). */
    public static void d(final String msg, final Object... args) {
        if (mayLog(LogLevel.d)) {
            // String.format runs only after the level check passes, so formatting costs nothing
            // for filtered levels. A malformed format string still throws here.
            android.util.Log.d(getTag(), String.format(msg, args));
        }
    }

    /** Replacement for android.util.Log.d(), with more flexible log tag annotation and
     * using String.format(). */
    public static void d(final Throwable tr, final String msg, final Object... args) {
        if (mayLog(LogLevel.d)) {
            android.util.Log.d(getTag(), String.format(msg, args), tr);
        }
    }

    /** Replacement for android.util.Log.v(), with more flexible log tag annotation. */
    public static void v(final String msg) {
        if (mayLog(LogLevel.v)) {
            android.util.Log.v(getTag(), msg);
        }
    }

    /** Replacement for android.util.Log.v(), with more flexible log tag annotation. */
    public static void v(final Throwable tr, final String msg) {
        if (mayLog(LogLevel.v)) {
            android.util.Log.v(getTag(), msg, tr);
        }
    }

    /** Replacement for android.util.Log.v(), with more flexible log tag annotation and
     * using String.format(). */
    public static void v(final String msg, final Object... args) {
        if (mayLog(LogLevel.v)) {
            android.util.Log.v(getTag(), String.format(msg, args));
        }
    }

    /** Replacement for android.util.Log.v(), with more flexible log tag annotation and
     * using String.format(). */
    public static void v(final Throwable tr, final String msg, final Object... args) {
        if (mayLog(LogLevel.v)) {
            android.util.Log.v(getTag(), String.format(msg, args), tr);
        }
    }

    /** Replacement for android.util.Log.i(), with more flexible log tag annotation. */
    public static void i(final String msg) {
        if (mayLog(LogLevel.i)) {
            android.util.Log.i(getTag(), msg);
        }
    }

    /** Replacement for android.util.Log.i(), with more flexible log tag annotation. */
    public static void i(final Throwable tr, final String msg) {
        if (mayLog(LogLevel.i)) {
            android.util.Log.i(getTag(), msg, tr);
        }
    }

    /** Replacement for android.util.Log.i(), with more flexible log tag annotation and
     * using String.format(). */
    public static void i(final String msg, final Object... args) {
        if (mayLog(LogLevel.i)) {
            android.util.Log.i(getTag(), String.format(msg, args));
        }
    }

    /** Replacement for android.util.Log.i(), with more flexible log tag annotation and
     * using String.format(). */
    public static void i(final Throwable tr, final String msg, final Object... args) {
        if (mayLog(LogLevel.i)) {
            android.util.Log.i(getTag(), String.format(msg, args), tr);
        }
    }

    /** Replacement for android.util.Log.w(), with more flexible log tag annotation. */
    public static void w(final String msg) {
        if (mayLog(LogLevel.w)) {
            android.util.Log.w(getTag(), msg);
        }
    }

    /** Replacement for android.util.Log.w(), with more flexible log tag annotation. */
    public static void w(final Throwable tr, final String msg) {
        if (mayLog(LogLevel.w)) {
            android.util.Log.w(getTag(), msg, tr);
        }
    }

    /** Replacement for android.util.Log.w(), with more flexible log tag annotation and
     * using String.format(). */
    public static void w(final String msg, final Object... args) {
        if (mayLog(LogLevel.w)) {
            android.util.Log.w(getTag(), String.format(msg, args));
        }
    }

    /** Replacement for android.util.Log.w(), with more flexible log tag annotation and
     * using String.format(). */
    public static void w(final Throwable tr, final String msg, final Object... args) {
        if (mayLog(LogLevel.w)) {
            android.util.Log.w(getTag(), String.format(msg, args), tr);
        }
    }

    /** Replacement for android.util.Log.e(), with more flexible log tag annotation. */
    public static void e(final String msg) {
        if (mayLog(LogLevel.e)) {
            android.util.Log.e(getTag(), msg);
        }
    }

    /** Replacement for android.util.Log.e(), with more flexible log tag annotation. */
    public static void e(final Throwable tr, final String msg) {
        if (mayLog(LogLevel.e)) {
            android.util.Log.e(getTag(), msg, tr);
        }
    }

    /** Replacement for android.util.Log.e(), with more flexible log tag annotation and
     * using String.format(). */
    public static void e(final String msg, final Object... args) {
        if (mayLog(LogLevel.e)) {
            android.util.Log.e(getTag(), String.format(msg, args));
        }
    }

    /** Replacement for android.util.Log.e(), with more flexible log tag annotation and
     * using String.format(). */
    public static void e(final Throwable tr, final String msg, final Object... args) {
        if (mayLog(LogLevel.e)) {
            android.util.Log.e(getTag(), String.format(msg, args), tr);
        }
    }

    /** Check loglevel. */
    static boolean mayLog(final LogLevel suggestedLogLevel) {
        // A message passes when its priority is at least the threshold. With the default i (2), d
        // (0) and v (1) are dropped while w (3) and e (4) pass.
        return suggestedLogLevel.getPrio() >= logLevel.getPrio();
    }

    /** Get log tag for caller class. */
    static String getTag() {
        final String tag;

        final Class<?> clazz = getCallerClass();
        if (clazz != null) {
            String tempTag = getTagByAnnotation(clazz);
            if (tempTag == null) {
                tempTag = clazz.getSimpleName();
                // Anonymous classes have an empty simple name. Fall back to the binary name with
                // everything up to the last '.' removed, e.g. "a.b.Foo$1" becomes "Foo$1".
                if (tempTag.length() == 0) {
                    tempTag = clazz.getName().replaceAll("^.*\\.", "");
                }
            }
            tag = tempTag;
        } else {
            tag = DEFAULT_LOGTAG;
        }

        return tag;
    }

    /** Get tag defined in Log annotation. Returns null if not found. */
    static String getTagByAnnotation(final Class<?> clazz) {
        final String tag;
        final Log annotation = clazz.getAnnotation(Log.class);
        if (annotation != null) {
            tag = annotation.tag();
        } else {
            tag = null;
        }
        return tag;
    }

    /** Get Class element of the caller. Returns null if not possible. */
    static Class<?> getCallerClass(){
        final Class<?> clazz;

        final StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        StackTraceElement stackTraceElement = null;
        // Index 0 is skipped. The first frame not from Logger and not from a class whose name
        // starts with java.lang.Thread is taken as the caller. A helper that wraps Logger
        // therefore becomes the tag instead of its own caller.
        for (int i = 1; i < stElements.length; i++) {
            final StackTraceElement ste = stElements[i];
            if (isCallerClass(ste)) {
                stackTraceElement = ste;
                break;
            }
        }

        clazz = stackTraceElement != null ? getCallerClassByStackTraceElement(stackTraceElement) : null;

        return clazz;
    }

    /** Get Class of caller by stacktraceelement we're trying to match with our Logger class. */
    private static Class<?> getCallerClassByStackTraceElement(final StackTraceElement stackTraceElement) {
        Class<?> clazz;

        try {
            // Resolved through Logger's own class loader. If that loader cannot see the caller's
            // class, null is returned and the default tag is used.
            clazz = Class.forName(stackTraceElement.getClassName());
        } catch (ClassNotFoundException e) {
            clazz = null;
            if (mayLog(LogLevel.w)) {
                android.util.Log.e("", "Could not determine log tag for following log statement:", e);
            }
        }
        return clazz;
    }

    /** Check whether the stack trace element belongs to a class other than this Logger or java.lang.Thread. */
    private static boolean isCallerClass(final StackTraceElement ste) {
        // indexOf(...) == 0 is a prefix test, so any class name starting with java.lang.Thread is
        // skipped too. Only the exact Logger name is excluded, not its nested classes.
        return (!ste.getClassName().equals(Logger.class.getName()) && ste.getClassName().indexOf("java.lang.Thread") != 0);
    }

    /** Get log tag from annotated class. */
    public static <T> String getTag(final T cls) {
        // Uses the runtime class of the argument, so a subclass without its own annotation gets
        // its simple name. A null argument throws NullPointerException. Unlike getTag(), there is
        // no fallback for an empty simple name.
        final Log annotation = cls.getClass().getAnnotation(Log.class);
        return annotation != null?annotation.tag():cls.getClass().getSimpleName();
    }

    /** Set logging level from a library based on isDebug property. */
    public static void setLogLevelFromLibrary(final boolean isDebug) {
        // true opens every level, since d is the lowest priority; false restores the default i.
        logLevel = isDebug?LogLevel.d:LogLevel.i;
        // Logged at i, so this line appears under either setting.
        Logger.i("LogLevel overridden to " + logLevel);
    }
}
