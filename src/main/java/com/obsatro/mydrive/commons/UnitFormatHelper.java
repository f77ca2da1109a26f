package com.obsatro.mydrive.commons;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import java.text.DecimalFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Helper class used for units formatting.
 */
public final class UnitFormatHelper {

    /**
     * Matched exactly against ISO 3166-1 alpha-3 codes; two-letter or lower-case codes fall
     * through to metric.
     */
    private static final String USA_COUNTRY_CODE = "USA";
    private static final String PRI_COUNTRY_CODE = "PRI";
    private static final String GBR_COUNTRY_CODE = "GBR";
    /**
     * Pattern for Android DateFormat.format: four-digit year, abbreviated month name, two-digit
     * day.
     */
    private static final String DATE_FORMAT = "yyyy MMM dd";

    /**
     * Applied to whole meters and then truncated: 100 m × 3.2808399 = 328.08, kept as 328 ft
     * before step rounding.
     */
    private static final double METER_TO_FEET_RATIO = 3.2808399;
    /**
     * Quarter-, half- and one-mile lengths in feet; the mile step helpers divide by these and
     * round up.
     */
    private static final double ONE_MILE_FEET = 5280d;
    private static final double HALF_MILE_FEET = 2640d;
    private static final double QUARTER_MILE_FEET = 1320d;

    /**
     * Yard counterparts of the feet constants, with 1760 yd per mile.
     */
    private static final double METER_TO_YARD_RATIO = 1.0936133;
    private static final double ONE_MILE_YARD = 1760d;
    private static final double HALF_MILE_YARD = 880d;
    private static final double QUARTER_MILE_YARD = 440d;

    /**
     * Only chooses the mile band, and is truncated: 4800 m (2.98 mi) still counts as under 3
     * miles.
     */
    private static final double METER_TO_MILE_RATIO = 0.000621371192;

    /**
     * At most one decimal, trailing zero dropped: 2.0 → "2", 2.34 → "2.3". Symbols follow the
     * default locale, so the separator may be a comma.
     */
    private static final String DECIMAL_FORMAT = "#.#";

    /**
     * Glyphs appended after the whole-mile part, e.g. "1" + "½".
     */
    private static final String UNICODE_ONE_QUARTER = "\u00BC";
    private static final String UNICODE_ONE_HALF = "\u00BD";
    private static final String UNICODE_THREE_QUARTERS = "\u00BE";

    private UnitFormatHelper() {
        // Prevent instantiation of this class
    }

    /**
     * Formatting of ETA.
     *
     * @param context            Context used for retrieving the resources;
     * @param rawArrivalDateTime iso format of next arrival time;
     * @return Formatted eta.
     */
    public static String getEta(Context context, String rawArrivalDateTime) {
        // parseLocalDateTime ignores any zone or offset in the text, so the clock time as written
        // is shown. Unparsable text throws IllegalArgumentException.
        final DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();
        final LocalDateTime arrival = dtf.parseLocalDateTime(rawArrivalDateTime);
        // Follows the device 12/24-hour setting.
        return DateFormat.getTimeFormat(context).format(arrival.toDate());
    }

    /**
     * Format arrival date.
     *
     * @param rawDepartureDateTime iso format of the departure time;
     * @param rawArrivalDateTime   iso format of next arrival time;
     * @return Formatted arrival date.
     */
    public static String formatArrivalDate(String rawDepartureDateTime, String rawArrivalDateTime) {
        final DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();
        final LocalDateTime departure = dtf.parseLocalDateTime(rawDepartureDateTime);
        final LocalDateTime arrival = dtf.parseLocalDateTime(rawArrivalDateTime);

        // Only the day of month is compared, so the date prefix appears only when the day number
        // differs. A non-empty result ends with ", " so it can precede a time.
        return arrival.getDayOfMonth() == departure.getDayOfMonth() ? "" :
            DateFormat.format(DATE_FORMAT, arrival.toDate()) + ", ";
    }

    /**
     * Output distance which includes both value and unit of measure for a certain locale.
     *
     * @param distanceInMeters initial distanceInMeters in meters
     * @param countryCode      country code.
     * @return String containing value and unit of measure based on the country code
     */
    public static String getDistanceForLocale(final Resources resources,
            final int distanceInMeters,
            final String countryCode) {
        String distanceUnit;

        /* Switch based on the ISO 3166-1 alpha-3 country code */
        switch (countryCode) {
            case USA_COUNTRY_CODE:
            case PRI_COUNTRY_CODE: {
                distanceUnit = formatDistanceMilesFeet(resources, distanceInMeters);
                break;
            }
            case GBR_COUNTRY_CODE: {
                distanceUnit = formatDistanceMilesYards(resources, distanceInMeters);
                break;
            }
            default: {
                distanceUnit = formatMetricDistance(resources, distanceInMeters);
            }
        }

        return distanceUnit;
    }

    /**
     * Format the given distance(meters) in feet or miles
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return distance round to closest step
     */
    private static String formatDistanceMilesFeet(final Resources resources,
            final int distanceInMeters) {

        // Convert to feet and truncate to int
        final int distanceInFeet = Double.valueOf(distanceInMeters * METER_TO_FEET_RATIO).intValue();
        // Miles are truncated too, so "under 3" means below 3 full miles.
        final int distanceInMiles =
            Double.valueOf(distanceInMeters * METER_TO_MILE_RATIO).intValue();

        String formattedDistance;

        // Bands: under 30 ft exact, under 500 ft up to the next 10 ft, under 1000 ft up to the
        // next 100 ft, then quarter, half and whole miles. For example, 200 m = 656 ft → 700 ft,
        // and 1000 m = 3280 ft → ¾ mi.
        if (distanceInFeet < 30) {
            formattedDistance = calculateLessThanTenFeetSteps(resources, distanceInFeet);
        } else if (distanceInFeet < 500) {
            formattedDistance = calculateTenFeetSteps(resources, distanceInFeet);
        } else if (distanceInFeet < 1000) {
            formattedDistance = calculateHundredFeetSteps(resources, distanceInFeet);
        } else if (distanceInMiles < 3) {
            formattedDistance = calculateQuarterMileFeetSteps(resources, distanceInFeet);
        } else if (distanceInMiles < 10) {
            formattedDistance = calculateHalfMileFeetSteps(resources, distanceInFeet);
        } else {
            formattedDistance = calculateOneMileFeetSteps(resources, distanceInFeet);
        }

        return formattedDistance;
    }

    /**
     * Format the given distance(meters) in yards or miles
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return distance round to closest step
     */
    private static String formatDistanceMilesYards(final Resources resources,
            final int distanceInMeters) {

        final int distanceInYards = Double.valueOf(distanceInMeters * METER_TO_YARD_RATIO).intValue();
        final int distanceInMiles =
            Double.valueOf(distanceInMeters * METER_TO_MILE_RATIO).intValue();

        String formattedDistance;

        // Same banding in yards, but the 100-yard band stops at 850 yd, where quarter miles take
        // over. For example, 600 m = 656 yd → 700 yd, and 800 m = 874 yd → ½ mi.
        if (distanceInYards < 10) {
            formattedDistance = calculateLessThanTenYardSteps(resources, distanceInYards);
        } else if (distanceInYards < 500) {
            formattedDistance = calculateTenYardSteps(resources, distanceInYards);
        } else if (distanceInYards < 850) {
            formattedDistance = calculateHundredYardSteps(resources, distanceInYards);
        } else if (distanceInMiles < 3) {
            formattedDistance = calculateQuarterMileYardSteps(resources, distanceInYards);
        } else if (distanceInMiles < 10) {
            formattedDistance = calculateHalfMileYardSteps(resources, distanceInYards);
        } else {
            formattedDistance = calculateOneMileYardSteps(resources, distanceInYards);
        }

        return formattedDistance;
    }

    /**
     * Format the given distance(meters) in meter or kilometers
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return distance round to closest step
     */
    private static String formatMetricDistance(final Resources resources,
            final int distanceInMeters) {
        String formattedDistance;
        // Every stepped band rounds up, never down: 11 m → 20 m, 501 m → 600 m.
        if (distanceInMeters < 10) {
            formattedDistance = calculateLessThanTenMeterSteps(resources, distanceInMeters);
        } else if (distanceInMeters < 500) {
            formattedDistance = calculateTenMeterSteps(resources, distanceInMeters);
        } else if (distanceInMeters < 1000) {
            formattedDistance = calculateHundredMeterSteps(resources, distanceInMeters);
        } else if (distanceInMeters < 10000) {
            formattedDistance = calculateTenKmSteps(resources, distanceInMeters);
        } else {
            formattedDistance = calculateAboveTenKmSteps(resources, distanceInMeters);
        }

        return formattedDistance;
    }

    /**
     * Calculates the distance base on steping configuration: 0ft, 1ft, ..., 29ft
     *
     * @param resources      Resources used for retrieving the resources;
     * @param distanceInFeet distance in feet;
     * @return distance round to closest step
     */
    private static String calculateLessThanTenFeetSteps(Resources resources, int distanceInFeet) {
        // Shown unrounded; input is 0–29 ft here.
        return resources.getString(R.string.tt_mobile_unit_feet,
            String.format(Locale.getDefault(), "%d", distanceInFeet));
    }

    /**
     * Calculates the distance base on steping configuration: 10ft, 20ft, ... , 500ft
     *
     * @param resources      Resources used for retrieving the resources;
     * @param distanceInFeet distance in feet;
     * @return distance round to closest step
     */
    private static String calculateTenFeetSteps(Resources resources, int distanceInFeet) {
        // Rounds up to a multiple of 10: 328 → 330, while 490 stays 490.
        final int calculatedValue =
            (int) (Math.ceil(distanceInFeet / 10.0d) * 10.0d);
        return resources.getString(R.string.tt_mobile_unit_feet,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Calculates the distance base on steping configuration: 100ft, 200ft, ... , 1000ft
     *
     * @param resources      Resources used for retrieving the resources;
     * @param distanceInFeet distance in feet;
     * @return distance round to closest step
     */
    private static String calculateHundredFeetSteps(final Resources resources,
            final int distanceInFeet) {

        // Input is 500–999 ft here, so the result is 500–1000 ft.
        final int calculatedValue = (int) (Math.ceil(distanceInFeet / 100.0d) * 100.0d);
        return resources.getString(R.string.tt_mobile_unit_feet,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Calculates the distance base on steping configuration with steps of 1/4 of a mile
     * and formats it.
     *
     * @param resources      Resources used for retrieving the resources;
     * @param distanceInFeet distance in feet;
     * @return distance round to closest step
     */
    private static String calculateQuarterMileFeetSteps(final Resources resources,
            final int distanceInFeet) {

        // Rounds up to the next quarter mile: 3280 / 1320 = 2.48 → 3 quarters → 0.75. Input starts
        // at 1000 ft, so the result is never below 0.25.
        final Double calculatedValueInMiles = Math.ceil(distanceInFeet / QUARTER_MILE_FEET) / 4;
        return convertResultToFraction(resources, calculatedValueInMiles);
    }

    /**
     * Calculates the distance base on steping configuration with steps of 1/2 of a mile
     * and formats it.
     *
     * @param resources      Resources used for retrieving the resources;
     * @param distanceInFeet distance in feet;
     * @return distance round to closest step
     */
    private static String calculateHalfMileFeetSteps(final Resources resources,
            final int distanceInFeet) {
        // Rounds up to the next half mile: 20000 / 2640 = 7.58 → 8 halves → 4.0, shown as "4".
        final Double calculatedValueInMiles = Math.ceil(distanceInFeet / HALF_MILE_FEET) / 2;
        return convertResultToFraction(resources, calculatedValueInMiles);
    }

    /**
     * Calculates the distance base on steping configuration with steps of 1 mile
     * and formats it.
     *
     * @param resources      Resources used for retrieving the resources;
     * @param distanceInFeet distance in feet;
     * @return distance round to closest step
     */
    private static String calculateOneMileFeetSteps(final Resources resources,
            final int distanceInFeet) {

        // Always rounds up: 60000 / 5280 = 11.36 → 12 mi.
        final int calculatedValue = Double.valueOf(Math.ceil(distanceInFeet / ONE_MILE_FEET)).intValue();

        return resources.getString(R.string.tt_mobile_unit_mile,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Calculates the distance base on steping configuration: 0yd, 1yd, ..., 9yd
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInYards distance in yards;
     * @return distance round to closest step
     */
    private static String calculateLessThanTenYardSteps(Resources resources, int distanceInYards) {
        return resources.getString(R.string.tt_mobile_unit_yard,
            String.format(Locale.getDefault(), "%d", distanceInYards));
    }

    /**
     * Calculates the distance base on steping configuration: 10yd, 20yd, ..., 500yd
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInYards distance in yards;
     * @return distance round to closest step
     */
    private static String calculateTenYardSteps(Resources resources, int distanceInYards) {
        final int calculatedValue =
            (int) (Math.ceil(distanceInYards / 10.0d) * 10.0d);
        return resources.getString(R.string.tt_mobile_unit_yard,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Calculates the distance base on steping configuration: 500yd, 600yd, ..., 900yd
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInYards distance in yards;
     * @return distance round to closest step
     */
    private static String calculateHundredYardSteps(final Resources resources,
            final int distanceInYards) {

        // Input is 500–849 yd here, so the result is 500–900 yd.
        final int calculatedValue = (int) (Math.ceil(distanceInYards / 100.0d) * 100.0d);
        return resources.getString(R.string.tt_mobile_unit_yard,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Calculates the distance base on steping configuration with steps of 1/4 of a mile
     * and formats it.
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInYards distance in yards;
     * @return distance round to closest step
     */
    private static String calculateQuarterMileYardSteps(final Resources resources,
            final int distanceInYards) {

        // Yard form of the quarter-mile step: 874 / 440 = 1.99 → 2 quarters → 0.5.
        final Double calculatedValueInMiles = Math.ceil(distanceInYards / QUARTER_MILE_YARD) / 4;
        return convertResultToFraction(resources, calculatedValueInMiles);
    }

    /**
     * Calculates the distance base on steping configuration with steps of 1/2 of a mile
     * and formats it.
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInYards distance in yards;
     * @return distance round to closest step
     */
    private static String calculateHalfMileYardSteps(final Resources resources,
            final int distanceInYards) {
        final Double calculatedValueInMiles = Math.ceil(distanceInYards / HALF_MILE_YARD) / 2;
        return convertResultToFraction(resources, calculatedValueInMiles);
    }

    /**
     * Converts the result to fraction if possible, otherwise returns the result as String without
     * fraction
     *
     * @param resources            Resources used for retrieving the resources;
     * @param calculatedValueMiles Calculated distance in miles.
     */
    private static String convertResultToFraction(final Resources resources,
            final Double calculatedValueMiles) {
        final String newDistance;
        // Whole values such as 2.0 print as integers, and values ending in .25, .5 or .75 take the
        // fraction form. Zero also takes the fraction form, where getFraction yields ¼. Callers in
        // this class never pass zero, since their bands start above it.
        if (calculatedValueMiles == 0 || calculatedValueMiles < Math.ceil(calculatedValueMiles)) {
            // If the value can be expressed in fraction.
            newDistance = resources.getString(R.string.tt_mobile_unit_mile,
                convertToFractions(calculatedValueMiles));
        } else {
            // Otherwise just get the miles value.
            newDistance = resources.getString(R.string.tt_mobile_unit_mile,
                String.format(Locale.getDefault(), "%d", calculatedValueMiles.intValue()));
        }

        return newDistance;
    }

    /**
     * Calculates the distance base on steping configuration with steps of 1 mile
     * and formats it.
     *  @param resources        Resources used for retrieving the resources;
     * @param distanceInYards distance in yards;
     * @return distance round to closest step
     */
    private static String calculateOneMileYardSteps(final Resources resources,
            final int distanceInYards) {

        // Always rounds up: 20000 / 1760 = 11.36 → 12 mi.
        final int calculatedValue = Double.valueOf(Math.ceil(distanceInYards / ONE_MILE_YARD)).intValue();

        return resources.getString(R.string.tt_mobile_unit_mile,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Calculates the distance base on steping configuration: 0m, 1m, ..., 9m
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return distance round to closest step
     */
    private static String calculateLessThanTenMeterSteps(final Resources resources,
            final int distanceInMeters) {
        return resources.getString(R.string.tt_mobile_unit_meter,
            String.format(Locale.getDefault(), "%d", distanceInMeters));
    }

    /**
     * Calculates the distance base on steping configuration: 10m, 20m, ..., 500m
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return distance round to closest step
     */
    private static String calculateTenMeterSteps(Resources resources, int distanceInMeters) {
        final int calculatedValue = (int) (Math.ceil(distanceInMeters / 10.0d) * 10.0d);
        return resources.getString(R.string.tt_mobile_unit_meter,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Calculates the distance base on steping configuration: 100m, 200m, ..., 1000m
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return distance round to closest step
     */
    private static String calculateHundredMeterSteps(final Resources resources,
            final int distanceInMeters) {
        // Input is 500–999 m here, so 999 m shows as 1000 m, not 1 km.
        final int calculatedValue =
            (int) (Math.ceil(distanceInMeters / 100.0d) * 100.0d);
        return resources.getString(R.string.tt_mobile_unit_meter,
            String.format(Locale.getDefault(), "%d", calculatedValue));
    }

    /**
     * Formats distances from 1km up to 10km in kilometers with at most one decimal.
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return formatted distance
     */
    private static String calculateTenKmSteps(final Resources resources,
            final int distanceInMeters) {
        // Float division, then "#.#" with half-even rounding: 1250 m → "1.2", 1260 m → "1.3", 2000
        // m → "2", and 9999 m → "10".
        final float distanceInKm = distanceInMeters / 1000.0f;

        final DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_FORMAT);
        final String formattedDistanceInKm = decimalFormat.format(distanceInKm);
        return resources
            .getString(R.string.tt_mobile_unit_kilometer, formattedDistanceInKm);
    }

    /**
     * Formats distances of 10km and more in whole kilometers.
     *
     * @param resources        Resources used for retrieving the resources;
     * @param distanceInMeters distance in meters;
     * @return formatted distance
     */
    private static String calculateAboveTenKmSteps(final Resources resources,
            final int distanceInMeters) {
        // Integer division truncates: 10999 m → 10 km, unlike the other bands, which round up.
        final int distanceInKm = distanceInMeters / 1000;
        return resources.getString(R.string.tt_mobile_unit_kilometer,
            String.format(Locale.getDefault(), "%d", distanceInKm));
    }

    /**
     * For example 0.75 → "¾" and 2.5 → "2½".
     */
    private static String convertToFractions(Double calculatedValueMiles) {
        return getWholeUnit(calculatedValueMiles) + getFraction(calculatedValueMiles);
    }

    /**
     * Get the fraction of a value based on the decimal part of the input parameter.
     */
    private static String getFraction(Double calculatedValueMiles) {
        // Inputs are multiples of 0.25, which are exact in binary. The fractional part is
        // therefore exactly 0.25, 0.5 or 0.75, and each comparison picks one glyph.
        final Double fraction = calculatedValueMiles - calculatedValueMiles.intValue();
        final String uncodeFraction;
        if (fraction < 0.5) {
            uncodeFraction = UNICODE_ONE_QUARTER;
        } else if (fraction > 0.5) {
            uncodeFraction = UNICODE_THREE_QUARTERS;
        } else {
            uncodeFraction = UNICODE_ONE_HALF;
        }
        return uncodeFraction;
    }

    /**
     * Get the integer part of the given value, if the value is higher than 1.
     */
    private static String getWholeUnit(Double calculatedValueMiles) {
        final String wholeUnit;
        // Values of 1 or less get no integer prefix, so 0.25 shows as "¼" rather than "0¼".
        if (calculatedValueMiles > 1) {
            wholeUnit = String.valueOf(calculatedValueMiles.intValue());
        } else {
            wholeUnit = "";
        }
        return wholeUnit;
    }
}
