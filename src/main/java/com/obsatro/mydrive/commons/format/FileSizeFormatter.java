/*
 * Turns a byte count into number text plus a localized unit label, stepping by powers of 1024 up
 * to terabytes. formatFileSize reads the five unit labels from the Context's string resources and
 * picks the largest unit whose threshold the absolute size reaches. It then passes the signed size
 * to the matching helper and returns an immutable FormattedFileSize, whose toString joins number
 * and unit with a space.
 */
package com.obsatro.mydrive.commons.format;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.commons.R;

import static com.google.common.base.Preconditions.checkArgument;

public class FileSizeFormatter {

    /**
     * These are binary multiples held as double, so the helpers divide in floating point: 1 KB is
     * 1024 bytes, 1 MB is 1,048,576 bytes, and so on.
     */
    public static final double BYTES_IN_KILO_BYTE  = 1024;
    public static final double BYTES_IN_MEGA_BYTE  = 1024 * BYTES_IN_KILO_BYTE;
    public static final double BYTES_IN_GIGA_BYTE  = 1024 * BYTES_IN_MEGA_BYTE;
    public static final double BYTES_IN_TERA_BYTE  = 1024 * BYTES_IN_GIGA_BYTE;

    public static final class FormattedFileSize {
        private final String size;
        private final String units;

        private FormattedFileSize() {
            size = null;
            units = null;
        }

        /**
         * Both values must be non-empty, or checkArgument throws IllegalArgumentException, so an
         * empty unit resource string makes formatting fail.
         */
        private FormattedFileSize(@NonNull final String size, @NonNull final String unit) {
            checkArgument(size != null, "Size should be specified");
            checkArgument(size.length() > 0, "Size should be specified");
            checkArgument(unit != null, "Unit should be specified");
            checkArgument(unit.length() > 0, "Unit should be specified");

            this.size = size;
            this.units = unit;
        }

        public String getSize() {
            return size;
        }

        public String getUnits() {
            return units;
        }

        /**
         * Returns an empty string when either field is null, which only the no-argument
         * constructor produces; otherwise a size "1.50" with unit label U gives "1.50 U".
         */
        public String toString() {
            return (size != null && units != null) ? String.format("%s %s", size, units) : "";
        }
    }



    public static FormattedFileSize formatFileSize(@NonNull final Context context, final long sizeInBytes) {
        final String unitBytes = context.getString(R.string.tt_mobile_file_size_bytes);
        final String unitKiloBytes = context.getString(R.string.tt_mobile_file_size_kilo_bytes);
        final String unitMegaBytes = context.getString(R.string.tt_mobile_file_size_mega_bytes);
        final String unitGigaBytes = context.getString(R.string.tt_mobile_file_size_giga_bytes);
        final String unitTeraBytes = context.getString(R.string.tt_mobile_file_size_tera_bytes);

        // Thresholds are compared on the magnitude, so a negative size picks the same unit as its
        // positive value while the helpers still get the sign: -2048 becomes "-2.00" with the
        // kilobyte label.
        final long absoluteSizeInBytes = Math.abs(sizeInBytes);

        // Example: 1536 bytes is below 1,048,576 but at least 1024, so toKiloBytes gives 1536/1024
        // = "1.50"; 1023 stays in bytes as "1023".
        return absoluteSizeInBytes >= BYTES_IN_TERA_BYTE ? new FormattedFileSize(toTeraBytes(sizeInBytes), unitTeraBytes)
                : absoluteSizeInBytes >= BYTES_IN_GIGA_BYTE ? new FormattedFileSize(toGigaBytes(sizeInBytes), unitGigaBytes)
                : absoluteSizeInBytes >= BYTES_IN_MEGA_BYTE ? new FormattedFileSize(toMegaBytes(sizeInBytes), unitMegaBytes)
                : absoluteSizeInBytes >= BYTES_IN_KILO_BYTE ? new FormattedFileSize(toKiloBytes(sizeInBytes), unitKiloBytes)
                : new FormattedFileSize(toBytes(sizeInBytes), unitBytes);
    }


    /**
     * %.2f without a Locale follows the default locale, so the decimal separator depends on the
     * device and can print "1,50"; bytes alone are printed as a whole number.
     */
    private static String toTeraBytes(final long sizeInBytes) {
        return String.format("%.2f", sizeInBytes / BYTES_IN_TERA_BYTE);
    }

    private static String toGigaBytes(final long sizeInBytes) {
        return String.format("%.2f", sizeInBytes / BYTES_IN_GIGA_BYTE);
    }

    private static String toMegaBytes(final long sizeInBytes) {
        return String.format("%.2f", sizeInBytes / BYTES_IN_MEGA_BYTE);
    }

    private static String toKiloBytes(final long sizeInBytes) {
        return String.format("%.2f", sizeInBytes / BYTES_IN_KILO_BYTE);
    }

    private static String toBytes(final long sizeInBytes) {
        return Long.toString(sizeInBytes);
    }
}
