/*
 * Turns a raw location string into a GeoParser. create first collapses whitespace and plus signs
 * into single spaces, then dispatches on the prefix: "geo" strings, "google.navigation" strings,
 * and everything else, which is read as a URL carrying a daddr or q parameter. Each branch tries a
 * coordinate pattern first and falls back to a query pattern. When nothing matches, an empty
 * GeoParser is returned, so create never hands back null.
 */
package com.obsatro.mydrive;

import com.google.common.base.CharMatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoParserFactory {

    /**
     * Accepts "geo:lat,lon" with an optional "?z=N" zoom, which is ignored, and an optional
     * "?q=..." whose text is group 7; e.g. "geo:52.1,4.3?q=Dam(Square)" gives group 7
     * "Dam(Square)".
     */
    private static final Pattern GEO_COORDINATE = Pattern.compile(""
            + "geo:(\\s?\\-?[0-9]+(\\.[0-9]+)?),"
            + "(\\s?\\-?[0-9]+(\\.[0-9]+)?)"
            + "(\\?z=[0-9]+)?(\\?q=(.+))?$");

    /**
     * The lazy group 1 stops before a trailing "(label)", and group 3 holds the label text.
     */
    private static final Pattern GEO_QUERY = Pattern.compile(""
            + "(.+?)"
            + "(\\((.*)\\))?$");

    /**
     * Numbers are in groups 1 and 3 and the optional parenthesised label in group 6.
     */
    private static final Pattern GOOGLE_NAVIGATION_COORDINATES = Pattern.compile(""
            + "google.navigation:"
            + "q=(\\s?\\-?[0-9]+(\\.[0-9]+)?),"
            + "(\\s?\\-?[0-9]+(\\.[0-9]+)?)"
            + "(\\((.*)\\))?$");

    /**
     * Text fallback for the navigation form: group 1 is the query and group 3 an optional label.
     */
    private static final Pattern GOOGLE_NAVIGATION_QUERY = Pattern.compile(""
            + "google.navigation:"
            + "q=(.+?)"
            + "(\\((.*)\\))?$");

    /**
     * Finds daddr= or q= and reads either "label@lat,lon" or "lat,lon (label)"; group 3 is the
     * text before @, groups 4 and 6 are the numbers and group 10 is the parenthesised label. The
     * greedy leading ".*" makes the last matching parameter win.
     */
    private static final Pattern GOOGLE_MAPS_COORDINATES = Pattern.compile(""
            + ".*(?:daddr|q)="
            + "(((.*)@)?"
            + "(\\s?\\-?[0-9]+(\\.[0-9]+)?),"
            + "(\\s?\\-?[0-9]+(\\.[0-9]+)?)"
            + "(\\s?)(\\((.*)\\))?).*"
    );
    /**
     * Group 2 is the value of the last daddr or q parameter, up to the next "&".
     */
    private static final Pattern GOOGLE_MAPS_QUERY = Pattern.compile(""
            + ".*"
            + "(daddr|q)="
            + "([^\\&]+){1}.*"
    );

    public static GeoParser create(final String aGeoString) {
        // Normalising first lets the patterns expect single spaces; e.g. "geo:0,0?q=Main+Street"
        // becomes "geo:0,0?q=Main Street".
        final String lClearedGeoString = clearInput(aGeoString);

        GeoParser lParsedGeoResult;
        if (lClearedGeoString.startsWith("geo")) {
            lParsedGeoResult = parseGeoString(lClearedGeoString);
        } else if (lClearedGeoString.startsWith("google.navigation")) {
            lParsedGeoResult = parseGoogleNavigationCoordinatesString(lClearedGeoString);
        } else {
            lParsedGeoResult = parseGoogleMaps(lClearedGeoString);
        }
        return lParsedGeoResult;
    }

    private static GeoParser parseGeoString(final String aGeoString) {
        GeoParser lGeoParseResult;
        final Matcher lMatchCoordinates = GEO_COORDINATE.matcher(aGeoString);
        if (lMatchCoordinates.matches()) {
            final double aLatitude = Double.parseDouble(lMatchCoordinates.group(1));
            final double aLongitude = Double.parseDouble(lMatchCoordinates.group(3));
            // Group 7 is the text after "?q=", or null when that part is absent.
            final String lGroup7 = lMatchCoordinates.group(7);
            if (lGroup7 == null) {
                lGeoParseResult = new GeoParser(aLatitude, aLongitude);
            } else {
                String lLabel = null;
                final Matcher lMatchQuery = GEO_QUERY.matcher(lGroup7);
                if (lMatchQuery.matches()) {
                    lLabel = lMatchQuery.group(3);
                }

                // lGroup7 is passed as the query as well. If it is itself "lat,lon(label)",
                // GeoParser replaces the coordinates and label with it; otherwise it is kept as
                // the query next to the coordinates.
                lGeoParseResult = new GeoParser(aLatitude, aLongitude, lLabel, lGroup7);
            }
        } else {
            // No geo pattern matched, so the result has no coordinates, query or label.
            lGeoParseResult = new GeoParser();
        }
        return lGeoParseResult;
    }

    private static GeoParser parseGoogleNavigationCoordinatesString(final String aGeoString) {
        GeoParser lGeoParseResult;
        final Matcher lMatchCoordinates = GOOGLE_NAVIGATION_COORDINATES.matcher(aGeoString);
        if (lMatchCoordinates.matches()) {
            // The constructor drops near-zero coordinates, which can leave only the label.
            lGeoParseResult = new GeoParser(
                    Double.parseDouble(lMatchCoordinates.group(1)),
                    Double.parseDouble(lMatchCoordinates.group(3)),
                    lMatchCoordinates.group(6)
            );

        } else {
            lGeoParseResult = parseGoogleNavigationQueryString(aGeoString);
        }
        return lGeoParseResult;
    }

    private static GeoParser parseGoogleNavigationQueryString(final String aGeoString) {
        GeoParser lGeoParseResult;
        final Matcher lMatchQuery = GOOGLE_NAVIGATION_QUERY.matcher(aGeoString);
        if (lMatchQuery.matches()) {
            lGeoParseResult = new GeoParser(
                    lMatchQuery.group(1),
                    lMatchQuery.group(3)
            );

        } else if (aGeoString.startsWith("google.navigation:q=")) {
            lGeoParseResult = new GeoParser(aGeoString.substring("google.navigation:q=".length()), null);
        } else {
            lGeoParseResult = new GeoParser();
        }
        return lGeoParseResult;
    }

    private static GeoParser parseGoogleMaps(final String aGeoString) {
        GeoParser lGeoParseResult;

        final Matcher lMatchesCoordinates = GOOGLE_MAPS_COORDINATES.matcher(aGeoString);
        if (lMatchesCoordinates.matches()) {
            String lLabel = null;
            // A label written before "@" takes precedence over a parenthesised one.
            if (lMatchesCoordinates.group(3) != null)
                lLabel = lMatchesCoordinates.group(3);
            else
                lLabel = lMatchesCoordinates.group(10);

            double lLatitude = Double.parseDouble(lMatchesCoordinates.group(4));
            double lLongitude = Double.parseDouble(lMatchesCoordinates.group(6));

            if (lLabel == null)
                lGeoParseResult = new GeoParser(lLatitude, lLongitude);
            else
                lGeoParseResult = new GeoParser(lLatitude, lLongitude, lLabel);
        } else {
            lGeoParseResult = parseGoogleMapsQuery(aGeoString);
        }

        return lGeoParseResult;
    }

    private static GeoParser parseGoogleMapsQuery(final String aGeoString) {
        GeoParser lGeoParseResult;

        final Matcher lMatchQuery = GOOGLE_MAPS_QUERY.matcher(aGeoString);

        if (lMatchQuery.matches()) {
            String lQueryString = null, lLabel = null;
            lQueryString = lMatchQuery.group(2);
            // The raw parameter value becomes the query, with no percent-decoding. GeoParser may
            // still read it as "lat,lon(label)".
            lGeoParseResult = new GeoParser(lQueryString, lLabel);
        } else {
            lGeoParseResult = new GeoParser();
        }
        return lGeoParseResult;
    }

    private static String clearInput(final String aInput) {
        // Each run of breaking whitespace or '+' becomes one space; leading and trailing spaces
        // are kept.
        return CharMatcher.breakingWhitespace()
                .or(CharMatcher.anyOf("+"))
                .collapseFrom(aInput, ' ');
    }
}
