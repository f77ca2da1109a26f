/*
 * Turns a number of seconds into short text plus a localized unit label, rounding more coarsely as
 * the offset grows. formatTimeOffset tests thresholds from largest to smallest, and each band
 * calls a helper that rounds through roundSecondsTo and prints either a whole number or a
 * "major:minor" pair. Negative input yields an empty FormattedTimeOffset whose toString is "".
 * Unit labels and the half-day fraction come from the Context's string resources.
 */
package com.obsatro.mydrive.commons.format;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.commons.R;

import java.util.Locale;

import static com.google.common.base.Preconditions.checkArgument;

public class TimeOffsetFormatter {

    public static final class FormattedTimeOffset {
        private final String time;
        private final String units;

        /**
         * Used only for offsets that are not displayed; both fields stay null and toString returns
         * an empty string.
         */
        private FormattedTimeOffset() {
            time = null;
            units = null;
        }

        private FormattedTimeOffset(@NonNull final String time, @NonNull final String unit) {
            checkArgument(time != null, "Time should be specified");
            checkArgument(time.length() > 0, "Time should be specified");
            checkArgument(unit != null, "Unit should be specified");
            checkArgument(unit.length() > 0, "Unit should be specified");

            this.time = time;
            this.units = unit;
        }

        public String getTime() {
            return time;
        }

        public String getUnits() {
            return units;
        }

        public String toString() {
            // Only the all-null case maps to an empty string; the checked constructor keeps both
            // fields non-empty.
            return (time == null && units == null) ? "" : String.format("%s %s", time, units);
        }
    }

    /**
     * Band limits in seconds are 60, 3600 and 86400.
     */
    private static final int MINUTE = 60;
    private static final int HOUR = MINUTE * 60;
    private static final int DAY = HOUR * 24;

    public static FormattedTimeOffset formatTimeOffset(@NonNull final Context context, final int seconds) {
        final String unitSeconds = context.getString(R.string.tt_mobile_timeOffset_seconds);
        final String unitMinutes = context.getString(R.string.tt_mobile_timeOffset_minutes);
        final String unitHours = context.getString(R.string.tt_mobile_timeOffset_hours);
        final String unitDays = context.getString(R.string.tt_mobile_timeOffset_days);

        // Bands: under 30 s prints exactly; 30 s up to 1 min rounds to 5 s; 1 to 10 min prints
        // m:ss to 10 s; 10 min to 1 h prints whole minutes; 1 to 10 h prints h:mm to the minute;
        // 10 h to 1 day prints h:mm to 5 min; 1 to 2 days prints whole hours; from 2 days it
        // prints half days. Rounding can reach the next band's figure, e.g. 3595 s gives "60"
        // minutes.
        return !shouldBeDisplayed(seconds) ? new FormattedTimeOffset()
                : seconds >= (2 * DAY) ? new FormattedTimeOffset(roundHalveDays(context, seconds), unitDays)
                : seconds >= DAY ? new FormattedTimeOffset(roundHours(seconds), unitHours)
                : seconds >= (10 * HOUR) ? new FormattedTimeOffset(roundFiveMinutesFormatInHours(seconds), unitHours)
                : seconds >= HOUR ? new FormattedTimeOffset(roundToHoursAndMinutes(seconds), unitHours)
                : seconds >= (10 * MINUTE) ? new FormattedTimeOffset(roundToMinutes(seconds), unitMinutes)
                : seconds >= MINUTE ? new FormattedTimeOffset(roundToTenSecondsFormatInMinutes(seconds), unitMinutes)
                : seconds >= 30 ? new FormattedTimeOffset(roundToFiveSeconds(seconds), unitSeconds)
                : new FormattedTimeOffset(String.valueOf(seconds), unitSeconds);
    }

    /**
     * Rounds to a multiple of 12 hours first, so the fraction of a day is 0 or 0.5. For example,
     * 216000 s is 2.5 days and gives "2" followed by the fraction_half string, while 190000 s
     * rounds down to 172800 and prints "2".
     */
    private static String roundHalveDays(@NonNull final Context context, final int seconds) {
        final int daysInSeconds = roundSecondsTo(seconds, 12 * HOUR);
        final float days = daysInSeconds / (float) DAY;
        final float partOfDay = days % 1;
        String s;

        if (partOfDay >= 0.75f) {
            s = String.format(Locale.US, "%d", 1 + days);
        } else if (partOfDay >= 0.25) {
            final String half = context.getString(R.string.fraction_half);
            s = String.format(Locale.US, "%d%s", (int) days, half);
        } else {
            s = String.format(Locale.US, "%d", (int) days);
        }

        return s;
    }

    private static String roundHours(final int seconds) {
        // Example: 91800 s (25.5 h) has remainder 1800, which meets the pivot, so it rounds up to
        // 93600 and prints "26".
        final int hours = roundSecondsTo(seconds, HOUR)/HOUR;
        return String.valueOf(hours);
    }

    private static String roundFiveMinutesFormatInHours(final int seconds) {
        // Rounds to 300 s with pivot 150: 36150 s becomes 36300 and prints "10:05", and 86250 s
        // rounds to 86400 and prints "24:00".
        final int secondsRoundedToFiveMinutes = roundSecondsTo(seconds,5 * 60);
        final int roundedMinutes = (secondsRoundedToFiveMinutes % HOUR) / MINUTE;
        final int hours = secondsRoundedToFiveMinutes / HOUR;
        return String.format(Locale.US, "%d:%02d", hours, roundedMinutes);
    }

    private static String roundToHoursAndMinutes(final int seconds) {
        // Example: 3725 s has remainder 5, so it rounds down to 3720 and prints "1:02"; 7170 s
        // rounds up to 7200 and prints "2:00".
        final int secondsRoundedToOneMinute = roundSecondsTo(seconds,60);
        final int roundedMinutes = (secondsRoundedToOneMinute % HOUR) / MINUTE;
        final int hours = secondsRoundedToOneMinute / HOUR;
        return String.format(Locale.US, "%d:%02d", hours, roundedMinutes);
    }

    private static String roundToMinutes(final int seconds) {
        return String.valueOf(roundSecondsTo(seconds,60) / 60);
    }

    private static String roundToTenSecondsFormatInMinutes(final int seconds) {
        // Example: for 95 s the remainder 5 meets the pivot 5, so it rounds to 100 and prints
        // "1:40".
        final int secondsRoundedToTenSeconds = roundSecondsTo(seconds,10);
        final int roundedSeconds = (secondsRoundedToTenSeconds % MINUTE);
        final int minutes = secondsRoundedToTenSeconds / MINUTE;
        return String.format(Locale.US, "%d:%02d", minutes, roundedSeconds);
    }

    private static String roundToFiveSeconds(final int seconds) {
        // 32 s rounds to 30 and 33 s to 35, because the pivot for 5 is Math.round(2.5f) = 3.
        return String.valueOf(roundSecondsTo(seconds, 5));
    }

    /**
     * Rounds the seconds up or down to a multiple of given roundTo.
     * @param seconds seconds to be rounded.
     * @param roundTo number of seconds to which value should be rounded.
     * @return rounded seconds.
     */
    private static int roundSecondsTo(final int seconds, final int roundTo) {
        // The pivot is half of roundTo rounded half up, so for an odd step the larger half rounds
        // up: it is 3 for 5 and 5 for 10.
        final float floatPivot = Float.valueOf(String.valueOf(roundTo)) / 2.0f;
        final int pivot = Math.round(floatPivot);
        final int remainder = seconds % roundTo;
        // Remainders at or above the pivot move up to the next multiple, and others drop to the
        // one below. With the non-negative input formatTimeOffset passes, the result is never
        // negative. Example: 150 rounded to 60 has remainder 30, so it becomes 180.
        return remainder >= pivot ? seconds + (roundTo - remainder) : seconds - remainder;
    }

    /**
     * Zero counts as displayable and prints "0" with the seconds label.
     */
    private static boolean shouldBeDisplayed(final int seconds) {
        return seconds >= 0;
    }
}
