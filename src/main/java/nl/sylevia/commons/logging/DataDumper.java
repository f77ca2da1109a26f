/*
 * Logs a byte array as a header line followed by one hex-dump line per 16 bytes, each showing the
 * offset, the hex values and the printable characters. Nothing is logged unless ENABLED is set,
 * data is non-null and Logger accepts the level.
 */
package nl.sylevia.commons.logging;

import java.util.Locale;

/**
 * Logs data (bytes sent and received) as a hex dump with printable characters, when enabled
 * (see {@link LoggingSettings}) and the log level allows it.
 */
@Log(tag = "DataDumper")
public final class DataDumper {

    private static final int BYTES_PER_LINE = 16;

    /** Whether data is dumped; set from the logging settings. */
    // CHECKSTYLE:OFF VisibilityModifier
    public static boolean ENABLED = false;
    // CHECKSTYLE:ON

    private DataDumper() {
    }

    public static void log(final Logger.LogLevel level, final String title, final byte[] data) {
        if (!ENABLED || data == null || !Logger.mayLog(level)) {
            return;
        }
        print(level, String.format(Locale.US, "%s %d bytes", title, data.length));
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            print(level, line(data, offset));
        }
    }

    private static String line(final byte[] data, final int offset) {
        final StringBuilder hex = new StringBuilder();
        final StringBuilder text = new StringBuilder();
        // Each byte past the end of data is padded with three spaces so the text column lines up.
        // For example, with 20 bytes the line at offset 16 (printed as 00000010) shows 4 hex
        // values, 36 spaces, then 4 characters.
        for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
            if (i < data.length) {
                // Masking maps a negative byte to 0-255, so -1 prints as ff, and since 255 is
                // outside 0x20-0x7E its text column shows a dot.
                final int b = data[i] & 0xFF;
                hex.append(String.format(Locale.US, "%02x ", b));
                text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            } else {
                hex.append("   ");
            }
        }
        return String.format(Locale.US, "%08x  %s %s", offset, hex, text);
    }

    private static void print(final Logger.LogLevel level, final String line) {
        // Any level other than v, i, w and e is logged at debug.
        switch (level) {
            case v:
                Logger.v(line);
                break;
            case i:
                Logger.i(line);
                break;
            case w:
                Logger.w(line);
                break;
            case e:
                Logger.e(line);
                break;
            default:
                Logger.d(line);
                break;
        }
    }
}
