package nl.sylevia.commons.localisation;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Conversion of a date to strings that are most likely familiar to the reader.
 * Using the ISO3 country code, different set of rules can be used to make it possible to read the date
 * according to the most likely known format.
 * The specified code may not be null.
 */
@Log(tag = "DateLocaliser")

public final class DateLocalizer {

    /**
     * These countries have a month-day-year (MDY) style: 01-22-2015.
     */
    private static final Set<String> ISO3LANGUAGE_DATE_MDY    = ImmutableSet.copyOf(new String[]{
            "USA", "PRI"});
    /**
     * These countries have a day-month-year (DMY) style: 22-01-2015.
     */
    private static final Set<String> ISO3LANGUAGE_DATE_DMY    = ImmutableSet.copyOf(new String[]{
            "DZA",      //Algeria
            "AGO",      //Angola
            "BEN",      //Benin
            "LBR",      //Liberia
            "MYT",      //Mayotte
            "MAR",      //Morocco
            "REU",      //Réunion
            "SSD",      //Republic of South Sudan
            "SDN",      //Sudan
            "TUN",      //Tunisia
            "CAN",      //Canada
            "MEX",      //Mexico
            "GLP",      //Guadeloupe
            "ARG",      //Argentina
            "BRA",      //Brazil
            "CHL",      //Chile
            "GUF",      //French Guiana
            "URY",      //Uruguay
            "BHR",      //Bahrain
            "BRN",      //Brunei
            "CHN",      //China
            "HKG",      //Hong Kong S.A.R.
            "IND",      //India
            "IDN",      //Indonesia
            "KWT",      //Kuwait
            "MAC",      //Macau S.A.R
            "MYS",      //Malaysia
            "OMN",      //Oman
            "QAT",      //Qatar
            "SAU",      //Saudi Arabia
            "SGP",      //Singapore
            "THA",      //Thailand
            "ARE",      //United Arab Emirates
            "ALB",      //Albania
            "AND",      //Andorra
            "AUT",      //Austria
            "BLR",      //Belarus
            "BEL",      //Belgium
            "BIH",      //Bosnia and Herzegovina
            "BGR",      //Bulgaria
            "HRV",      //Croatia
            "CYP",      //Cyprus
            "CZE",      //Czech Republic
            "DNK",      //Denmark
            "EST",      //Estonia
            "FIN",      //Finland
            "FRA",      //France
            "DEU",      //Germany
            "GIB",      //Gibraltar
            "GRC",      //Greece
            "HUN",      //Hungary
            "IRL",      //Ireland
            "ITA",      //Italy
            "KOS",      //Kosovo
            "LVA",      //Latvia
            "LIE",      //Liechtenstein
            "LTU",      //Lithuania
            "LUX",      //Luxembourg
            "MKD",      //Macedonia
            "MLT",      //Malta
            "MDA",      //Moldova
            "MCO",      //Monaco
            "MNE",      //Montenegro
            "NLD",      //Netherlands
            "NOR",      //Norway
            "POL",      //Poland
            "PRT",      //Portugal
            "ROU",      //Romania
            "RUS",      //Russian Federation
            "SMR",      //San Marino
            "SRB",      //Serbia
            "SVK",      //Slovakia
            "SVN",      //Slovenia
            "ESP",      //Spain
            "SWE",      //Sweden
            "CHE",      //Switzerland
            "TUR",      //Turkey
            "UKR",      //Ukraine
            "GBR",      //United Kingdom
            "VAT",      //Vatican City
            "AUS",      //Australia
            "NZL"});    //New Zealand

    /**
     * These countries have a year-month-day (YMD) style: 2015-01-22.
     */
    private static final Set<String> ISO3LANGUAGE_DATE_YMD    = ImmutableSet.copyOf(new String[]{
            "BWA",      //Botswana
            "BFA",      //Burkina Faso
            "BDI",      //Burundi
            "CMR",      //Cameroon (the)
            "CPV",      //Cabo Verde
            "CAF",      //Central African Republic (the)
            "TCD",      //Chad
            "COM",      //Comoros (the)
            "COG",      //Congo (the)
            "COD",      //Congo (the Democratic Republic of the)
            "CIV",      //Côte d'Ivoire
            "DJI",      //Djibouti
            "EGY",      //Egypt
            "GNQ",      //Equatorial Guinea
            "ERI",      //Eritrea
            "ETH",      //Ethiopia
            "GAB",      //Gabon
            "GMB",      //Gambia (the)
            "GHA",      //Ghana
            "GIN",      //Guinea
            "GNB",      //Guinea-Bissau
            "KEN",      //Kenya
            "LSO",      //Lesotho
            "LBY",      //Libya
            "MDG",      //Madagascar
            "MWI",      //Malawi
            "MLI",      //Mali
            "MRT",      //Mauritania
            "MUS",      //Mauritius
            "MOZ",      //Mozambique
            "NAM",      //Namibia
            "NER",      //Niger (the)
            "NGA",      //Nigeria
            "RWA",      //Rwanda
            "SHN",      //Saint Helena, Ascension and Tristan da Cunha
            "STP",      //Sao Tome and Principe
            "SEN",      //Senegal
            "SYC",      //Seychelles
            "SLE",      //Sierra Leone
            "SOM",      //Somalia
            "ZAF",      //South Africa
            "SWZ",      //Swaziland
            "TZA",      //Tanzania, United Republic of
            "TGO",      //Togo
            "UGA",      //Uganda
            "ZMB",      //Zambia
            "ZWE",      //Zimbabwe
            "TWN"});    //Taiwan

    /**
     * Used when the device locale has no country code. It selects the month-first format.
     */
    private static final String FALLBACK_ISO3LANGUAGE = "USA";

    private DateLocalizer() {
    }

    /**
     * Conversion according to the logic of the ISO3 country code.
     *
     * @param iso3LanguageCode The ISO3 country code for which the date needs to be converted. May
     *                         not be null and must be three characters long.
     * @param date             The date that needs to be converted.
     * @return A specified format.
     */
    public static String localize(final String iso3LanguageCode, final Date date) {
        Preconditions.checkArgument(iso3LanguageCode != null, "iso3LanguageCode may not be null");
        Preconditions.checkArgument(iso3LanguageCode.length() == 3,
                "iso3LanguageCode must be three digits long");

        // Uppercasing with Locale.US keeps the case mapping independent of the device locale, so a
        // lowercase code such as "nld" still matches the uppercase sets.
        final String languageCode = iso3LanguageCode.toUpperCase(Locale.US);
        final String format;
        // The sets are checked in the order DMY, YMD, MDY, and a code listed in more than one set
        // gets the first match. Codes in no set get the month-first format.
        if (ISO3LANGUAGE_DATE_DMY.contains(languageCode)) {
            // %te is the day without zero padding, %tm the two-digit month and %tY the four-digit
            // year. 22 January 2015 gives "22-01-2015" here, "2015-01-22" for YMD and "01-22-2015"
            // for MDY.
            format = "%te-%tm-%tY";
        } else if (ISO3LANGUAGE_DATE_YMD.contains(languageCode)) {
            format = "%tY-%tm-%te";
        } else if (ISO3LANGUAGE_DATE_MDY.contains(languageCode)) {
            format = "%tm-%te-%tY";
        } else {
            //unknown and MDY countries are all handled the same.
            format = "%tm-%te-%tY";
        }
        // Each specifier consumes its own argument, which is why the date is passed three times. A
        // null date prints "null" for every field.
        return String.format(format, date, date, date);
    }

    /**
     * Conversion using the localized (by android) ISO3 country code or fallback when it can't be
     * determined.
     *
     * @param context   The context to resolve the ISO3 country code.
     * @param date      The date that needs to be converted.
     * @return A specified format.
     */
    public static String localize(final Context context, final Date date) {
        final String iso3LanguageCode;
        try {
            // getISO3Country throws MissingResourceException when the country has no three-letter
            // code, and the catch below turns that into the fallback.
            iso3LanguageCode = context.getResources().getConfiguration().locale.getISO3Country();
            // A locale without a country gives an empty code, which would fail the three-character
            // check, so it is mapped to the fallback first.
            return localize(iso3LanguageCode.isEmpty() ? FALLBACK_ISO3LANGUAGE : iso3LanguageCode, date);
        } catch (MissingResourceException e) {
            Logger.w(e, "Couldn't determine language, defaulting back to %s",
                    FALLBACK_ISO3LANGUAGE);
            return localize(FALLBACK_ISO3LANGUAGE, date);
        }
    }
}
