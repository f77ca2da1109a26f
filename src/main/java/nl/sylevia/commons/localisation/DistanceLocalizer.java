/*
 * Turns a distance in meters into a number string and a unit, chosen by the locale's upper-case
 * ISO3 country code. USA, PRI and GBR use miles for large distances, USA and PRI use feet for
 * small ones, GBR uses yards, and every other country uses kilometres and metres. localize
 * computes the distance in both the large and the small unit up front, drops values below a
 * per-unit minimum, and then format picks a representation. That is a whole number from 10 large
 * units up, one decimal or a mile fraction between 1 and 10, and a rounded small unit below 1.
 * Each result is a LocalizedDistance whose unit text comes from string resources; the empty
 * instance means nothing should be shown.
 */
package nl.sylevia.commons.localisation;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import nl.sylevia.commons.R;
import nl.sylevia.commons.logging.Logger;

/**
 * Conversion between different units of measurements, and with an intuitive display format.
 */
public final class DistanceLocalizer {

    /**
     * all non-metric measurements have a subtle approximation. When rounding numbers to something
     * humanly, this approximation needs to be rounded to.
     */
    private static final float ONE_KILOMETER_IN_MILES = 0.6213712f;
    /**
     * Factors multiply a value in meters. ONE_MILE_IN_FEET serves only as a rounding threshold in
     * feet.
     */
    private static final float ONE_METER_IN_YARDS     = 1.0936133f;
    private static final float ONE_METER_IN_FEET      = 3.28084f;
    private static final float ONE_MILE_IN_FEET       = 5280.0f;
    /**
     * Internal unit keys. The switch statements compare against them, and
     * LocalizedDistance.localizeUnit maps them to resource strings, so they are not shown
     * directly.
     */
    private static final String METER                   = "m";
    private static final String FEET                  = "ft";
    private static final String YARD                  = "yd";
    private static final String KILOMETER             = "km";
    private static final String MILE                  = "mi";
    private static final Locale FALLBACK_LOCALE       = Locale.US;
    /**
     * Lookups use the upper-cased ISO3 country, so entries must be upper case. GBR is in both the
     * miles set and the yards set.
     */
    private static final Set<String> ISO3LANGUAGE_MILES = ImmutableSet.of("PRI", "USA", "GBR");
    private static final Set<String> ISO3LANGUAGE_YARDS = ImmutableSet.of("GBR");
    private static final Set<String> ISO3LANGUAGE_FEET = ImmutableSet.of("PRI", "USA");

    private DistanceLocalizer() {
    }

    /**
     * The distance is converted given the unit of measurements that apply to the given iso3Country.
     *
     * @param context  The context
     * @param locale   The locale
     * @param distance The distance (meters)
     * @return The converted distance and unit of a localized distance.
     */
    public static LocalizedDistance localize(final Context context, final Locale locale,
                                             final int distance) {
        // Guava checkArgument throws IllegalArgumentException when the condition is false.
        Preconditions.checkArgument(context != null, "Context may not be null");
        Preconditions.checkArgument(locale != null, "Locale may not be null");

        // getISO3Country can throw MissingResourceException, which only the context-only overload
        // catches. Uppercasing with Locale.US keeps the case mapping independent of the device
        // locale. A locale without a country yields an empty code, which falls through to metric.
        final String iso3CountryCode = locale.getISO3Country().toUpperCase(Locale.US);
        final float baseLarge = getBaseLarge(iso3CountryCode);
        final float baseSmall = getBaseSmall(iso3CountryCode);
        final String unitLarge = getUnitLarge(iso3CountryCode);
        final String unitSmall = getUnitSmall(iso3CountryCode);
        // The large value is kilometres or miles, and the small value is metres, feet or yards.
        // Example for 1609 m in the USA: 0.6213712 * 1609 / 1000 ≈ 0.9998 mi, and 3.28084 * 1609 ≈
        // 5278.9 ft.
        final float localizedDistanceLarge = (baseLarge * distance) / 1000.0f;
        final float localizedDistanceSmall = baseSmall * distance;
        // The minimum is checked on the unrounded small value, so 9 m or 25 ft produce an empty
        // result no matter which branch format would choose.
        if (!shouldBeDisplayed(localizedDistanceSmall, unitSmall)) {
            return new LocalizedDistance();
        }
        return format(context, locale, unitLarge, unitSmall, localizedDistanceLarge,
                localizedDistanceSmall);
    }

    /**
     * Format the given locale.
     *
     * @param context                  The context to resolve resources.
     * @param locale                   The locale of the user.
     * @param unitLarge                The large unit (km/mi).
     * @param unitSmall                The small unit (m/ft/yd).
     * @param localizedDistanceLarge   The distance in the large unit.
     * @param localizedDistanceSmall   The distance in the small unit.
     * @return The Localized Distance.
     */
    private static LocalizedDistance format(final Context context, final Locale locale,
                                            final String unitLarge, final String unitSmall,
                                            final float localizedDistanceLarge,
                                            final float localizedDistanceSmall) {
        // Bands on the large value, for a metric locale: 12345 m is 12.345 km and goes here as
        // "12", 2500 m is 2.5 km and goes to the one-to-ten branch, and 740 m goes to the
        // small-unit branch.
        if (localizedDistanceLarge >= 10.0f) {
            return formatRounded(context.getResources(), locale, unitLarge,
                    localizedDistanceLarge);
        } else if (localizedDistanceLarge >= 1.0f) {
            return formatLargeOneToTen(context, locale, unitLarge, localizedDistanceLarge);
        } else {
            return roundSmallUnit(context, locale, unitSmall, localizedDistanceSmall, unitLarge,
                    localizedDistanceLarge);
        }
    }

    /**
     * Math.round rounds half up, so 12.5 becomes "13". The locale-aware %d applies the locale's
     * digits.
     */
    private static LocalizedDistance formatRounded(final Resources resources, final Locale locale,
                                                   final String unitLarge,
                                                   final float localizedDistanceLarge) {
        return new LocalizedDistance(resources,
                String.format(locale, "%d", Math.round(localizedDistanceLarge)), unitLarge);
    }

    private static LocalizedDistance formatLargeOneToTen(final Context context, final Locale locale,
                                                         final String unitLarge,
                                                         final float localizedDistanceLarge) {
        // Only miles get fraction rounding. For kilometres roundLargeUnit returns null and the
        // value is printed with one decimal in the locale's separator, for example 2.5 km as "2,5"
        // in a Dutch locale.
        LocalizedDistance result = roundLargeUnit(context, locale, unitLarge,
                localizedDistanceLarge);
        if (result == null) {
            result = new LocalizedDistance(context.getResources(),
                    String.format(locale, "%.1f", localizedDistanceLarge), unitLarge);
        }
        return result;
    }

    private static LocalizedDistance roundLargeUnit(final Context context, final Locale locale,
                                                    final String unitLarge,
                                                    final float localizedDistanceLarge) {
        LocalizedDistance result = null;
        // A non-mile large unit leaves result null, which signals the caller to use its decimal
        // fallback.
        if (unitLarge.equals(MILE)) {
            result = formatUsingMileRoundings(context, locale, unitLarge, localizedDistanceLarge);
        }
        return result;
    }

    private static LocalizedDistance roundSmallUnit(final Context context, final Locale locale,
                                                    final String unitSmall,
                                                    final float localizedDistanceSmall,
                                                    final String unitLarge,
                                                    final float localizedDistanceLarge) {
        LocalizedDistance result;
        // Below one large unit the small unit decides. Feet from 500 and yards from 850 switch to
        // mile fractions instead. For example, 5278.9 ft is 0.9998 mi, whose fraction is above
        // 0.875, giving "1" mi. 850 yd ≈ 0.483 mi gives the half-mile string.
        switch (unitSmall) {
            case METER:
                // A metric distance under 1 km stays in metres, rounded, for example 740 m → 700
                // m.
                result = formatRounded(context.getResources(), locale, unitSmall,
                        formatUsingMeterRoundings(localizedDistanceSmall));
                break;
            case FEET:
                result = localizedDistanceSmall < 500.0f
                        ? formatRounded(context.getResources(), locale, unitSmall,
                        formatUsingFeetRoundings(localizedDistanceSmall))
                        : formatUsingMileRoundings(context, locale, unitLarge,
                        localizedDistanceLarge);
                break;
            case YARD :
                result = localizedDistanceSmall < 850.0f
                        ? formatRounded(context.getResources(), locale, unitSmall,
                        formatUsingYardRoundings(localizedDistanceSmall))
                        : formatUsingMileRoundings(context, locale, unitLarge,
                        localizedDistanceLarge);
                break;
            default:
                result = new LocalizedDistance();
                break;
        }
        return result;
    }

    /**
     * Below 500 yards rounds to tens, and 500 up to just under 850 rounds to hundreds, for example
     * 640 yd → round(6.4) * 100 = 600.
     */
    private static float formatUsingYardRoundings(final float localizedDistanceSmall) {
        float distance = localizedDistanceSmall;
        if (distance < 500.0f) {
            distance = roundToTens(distance);
        } else if (distance < 850.0f) {
            distance = roundToHundreds(distance);
        }
        return distance;
    }

    /**
     * Example: 347 ft → round(34.7) * 10 = 350 ft.
     */
    private static float formatUsingFeetRoundings(final float localizedDistanceSmall) {
        float distance = localizedDistanceSmall;
        if (distance < 500.0f) {
            distance = roundToTens(distance);
        } else if (distance < ONE_MILE_IN_FEET / 4.0f) {
            distance = roundToHundreds(distance);
        }
        return distance;
    }

    /**
     * Examples: 44 m → 40, 450 m → 450, 740 m → 700.
     */
    private static float formatUsingMeterRoundings(final float localizedDistanceSmall) {
        if (localizedDistanceSmall < 500.0f) {
            return roundToTens(localizedDistanceSmall);
        } else {
            return roundToHundreds(localizedDistanceSmall);
        }
    }

    private static LocalizedDistance formatUsingMileRoundings(final Context context,
                                                              final Locale locale,
                                                              final String unitLarge,
                                                              final float localizedDistanceLarge) {
        LocalizedDistance result;
        // Under 3 miles the value snaps to quarters, with cut-offs at one eighth on either side of
        // each quarter.
        if (localizedDistanceLarge < 3.0f) {
            // For the non-negative distances used here, % 1.0f gives the fractional part, for
            // example 2.7 → 0.7.
            final float fraction = localizedDistanceLarge % 1.0f;
            // %.0f rounds, so a fraction above 0.875 rounds up, for example 1.9 → "2".
            if (fraction > 0.875f) {
                result = new LocalizedDistance(context.getResources(),
                        String.format(locale, "%.0f", localizedDistanceLarge), unitLarge);
            } else if (fraction > 0.625f) {
                final String fractionString = context.getString(R.string.fraction_threequarters);
                // With no whole miles only the fraction string is shown. Otherwise the floored
                // whole part is prefixed with no space, for example 2.7 → "2" followed by the
                // three-quarter string.
                if ((int) localizedDistanceLarge == 0) {
                    result = new LocalizedDistance(context.getResources(), fractionString,
                            unitLarge);
                } else {
                    result = new LocalizedDistance(context.getResources(),
                            String.format(locale, "%.0f%s", Math.floor(localizedDistanceLarge),
                                    fractionString), unitLarge);
                }
            } else if (fraction > 0.375f) {
                final String fractionString = context.getString(R.string.fraction_half);
                if ((int) localizedDistanceLarge == 0) {
                    result = new LocalizedDistance(context.getResources(), fractionString,
                            unitLarge);
                } else {
                    result = new LocalizedDistance(context.getResources(),
                            String.format(locale, "%.0f%s", Math.floor(localizedDistanceLarge),
                                    fractionString), unitLarge);
                }
            } else if (fraction > 0.125f || (int) localizedDistanceLarge == 0) {
                final String fractionString = context.getString(R.string.fraction_quarter);
                if ((int) localizedDistanceLarge == 0) {
                    result = new LocalizedDistance(context.getResources(), fractionString,
                            unitLarge);
                } else {
                    // The fraction is at most 0.375 here, so %.0f gives the whole part, for
                    // example 1.3 → "1".
                    result = new LocalizedDistance(context.getResources(),
                            String.format(locale, "%.0f%s", localizedDistanceLarge, fractionString),
                            unitLarge);
                }
            } else {
                // At least one whole mile with a fraction of 0.125 or less rounds down, for
                // example 2.1 → "2".
                result = new LocalizedDistance(context.getResources(),
                        String.format(locale, "%.0f", localizedDistanceLarge), unitLarge);
            }
        } else if (localizedDistanceLarge < 10.0f) {
            final float fraction = localizedDistanceLarge % 1.0f;
            if (fraction > 0.75f || fraction < 0.25f) {
                result = new LocalizedDistance(context.getResources(),
                        String.format(locale, "%.0f", localizedDistanceLarge), unitLarge);
            } else {
                final String fractionString = context.getString(R.string.fraction_half);
                result = new LocalizedDistance(context.getResources(),
                        String.format(locale, "%.0f%s", Math.floor(localizedDistanceLarge),
                                fractionString), unitLarge);
            }
        } else {
            //dont want any rounding when km or mi is >= some large value such as 10.
            //this acts as a fall-through.
            result = null;
        }
        return result;
    }

    /**
     * Rounding to the nearest hundred.
     *
     * @param localizedDistanceSmall The distance that needs to be rounded.
     * @return the rounded value to hundreds.
     */
    private static int roundToHundreds(final float localizedDistanceSmall) {
        // Math.round on the float quotient rounds half up, for example 750 → round(7.5) * 100 =
        // 800.
        return Math.round(localizedDistanceSmall / 100.0f) * 100;
    }

    /**
     * Rounding to the nearest ten.
     *
     * @param localizedDistanceSmall The distance that needs to be rounded.
     * @return the rounded value to tens.
     */
    private static int roundToTens(final float localizedDistanceSmall) {
        // Example: 45 → round(4.5) * 10 = 50.
        return Math.round(localizedDistanceSmall / 10.0f) * 10;
    }

    /**
     * The purpose is to avoid displaying the driving distance to 'very short'.
     * In general, all displayed distances will be rounded up to something humanly.
     * When going really small, the rounded distance can approximate zero, for which display
     * shouldn't be done.
     *
     * @param distance distance to be converted.
     * @param suffix   used to make decisions on whether the display can be shown or not.
     * @return true when distance should be shown.
     */
    private static boolean shouldBeDisplayed(final float distance, final String suffix) {
        // && binds tighter than ||, so each unit is tested against its own minimum: 10 m, 30 ft or
        // 10 yd. Any other unit gives false.
        return suffix.equals(METER) && distance >= 10.0f
                || suffix.equals(FEET) && distance >= 30.0f
                || suffix.equals(YARD) && distance >= 10.0F;
    }

    private static float getBaseLarge(final String iso3CountryCode) {
        return ISO3LANGUAGE_MILES.contains(iso3CountryCode) ? ONE_KILOMETER_IN_MILES : 1.0f;
    }

    private static String getUnitLarge(final String iso3CountryCode) {
        return ISO3LANGUAGE_MILES.contains(iso3CountryCode) ? MILE : KILOMETER;
    }

    private static float getBaseSmall(final String iso3CountryCode) {
        // Yards are checked before feet. No shown code puts a country in both sets.
        return ISO3LANGUAGE_YARDS.contains(iso3CountryCode) ? ONE_METER_IN_YARDS :
                ISO3LANGUAGE_FEET.contains(iso3CountryCode) ? ONE_METER_IN_FEET : 1.0f;
    }

    private static String getUnitSmall(final String iso3CountryCode) {
        return ISO3LANGUAGE_YARDS.contains(iso3CountryCode) ? YARD :
                ISO3LANGUAGE_FEET.contains(iso3CountryCode) ? FEET : METER;
    }

    /**
     * Same as {@link #localize(Context, Locale, int)}, but with the Locale configured by the
     * supplied context. In case of a missing resource, fallback is used.
     *
     * @param context  The context for which the context needs to be obtained.
     * @param distance The distance that need reformatting.
     * @return The localized distance. May not be null, as long as the fallback functions.
     */
    public static LocalizedDistance localize(final Context context, final int distance) {
        // The try also covers getISO3Country inside the nested localize call. On
        // MissingResourceException the whole conversion is redone with Locale.US.
        try {
            final Locale locale = context.getResources().getConfiguration().locale;
            return localize(context, locale, distance);
        } catch (MissingResourceException e) {
            Logger.w(e, "Couldn't determine language, defaulting back to %s",
                    FALLBACK_LOCALE.getISO3Country());
            return localize(context, FALLBACK_LOCALE, distance);
        }
    }

    /**
     * Pairs a display number with a localized unit string. Both fields are null only in the empty
     * instance.
     */
    public static class LocalizedDistance {

        public final String distance;
        public final String unitOfDistance;

        /**
         * Empty result, used when the distance is too small to show. toString gives "" for it.
         */
        public LocalizedDistance() {
            this.distance = null;
            this.unitOfDistance = null;
        }

        /**
         * Resources serve only to translate the unit key. Null or empty arguments are rejected
         * with IllegalArgumentException.
         */
        public LocalizedDistance(final Resources resources, final String distance,
                                 final String unitOfDistance) {
            Preconditions.checkArgument(distance != null, "Distance should be specified");
            Preconditions.checkArgument(!distance.isEmpty(), "Distance should be specified");
            Preconditions.checkArgument(unitOfDistance != null, "unitOfDistance should be "
                    + "specified");
            Preconditions.checkArgument(!unitOfDistance.isEmpty(), "unitOfDistance should be "
                    + "specified");
            this.distance = distance;
            this.unitOfDistance = localizeUnit(resources, unitOfDistance);
        }

        private static String localizeUnit(final Resources resources,
                                           final String unitOfDistance) {
            final String localizedDistanceUnit;
            switch (unitOfDistance) {
                case KILOMETER :
                    localizedDistanceUnit = resources.getString(
                            R.string.tt_mobile_unit_kilometer);
                    break;
                case MILE :
                    localizedDistanceUnit = resources.getString(
                            R.string.tt_mobile_unit_mile);
                    break;
                case FEET :
                    localizedDistanceUnit = resources.getString(
                            R.string.tt_mobile_unit_feet);
                    break;
                case METER :
                    localizedDistanceUnit = resources.getString(
                            R.string.tt_mobile_unit_meter);
                    break;
                case YARD :
                    localizedDistanceUnit = resources.getString(
                            R.string.tt_mobile_unit_yard);
                    break;
                default :
                    localizedDistanceUnit = "";
                    break;
            }
            // The resource string is formatted with one empty argument and trimmed, so a %s
            // placeholder in it is filled with nothing and the surrounding whitespace removed. An
            // unknown key yields "".
            return String.format(localizedDistanceUnit, "").trim();
        }

        @Override
        public String toString() {
            // A distance and unit joined by a single space, or "" when both are null.
            return distance == null && unitOfDistance == null ? ""
                    : String.format("%s %s", distance, unitOfDistance);
        }
    }

}
