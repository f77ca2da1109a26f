/*
 * Holds the result of parsing one location string: optional coordinates, a free-text query and a
 * label. Constructors either take coordinates directly, dropping values near zero, or pass a
 * string to addQueryString. That method turns "lat,lon(label)" text into coordinates plus a label
 * and keeps any other non-blank text as a trimmed query. Callers check containsCoordinates,
 * containsQuery and containsLabel before reading the matching getter.
 */
package com.obsatro.mydrive;

import com.google.common.base.Strings;
import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to do Geo parsing.
 */
public final class GeoParser {
    public static final List<String> SUPPORTED_SCHEMAS = Arrays.asList("geo", "google.navigation", "http", "https");
    
    private String mQuery;
    private Coordinates mCoordinates;
    private String mLabel;
    
    public GeoParser() {
    }
    
    public GeoParser(final String aQuery, final String aLabel) {
        mLabel = aLabel;
        addQueryString(aQuery);
    }
    
    public GeoParser(final double aLatitude, final double aLongitude) {
        this(aLatitude, aLongitude, null);
    }
    
    public GeoParser(final double aLatitude, final double aLongitude, final String aLabel) {
        this(aLatitude, aLongitude, aLabel, null);
    }
    
    public GeoParser(final double aLatitude, final double aLongitude, final String aLabel, final String aQueryString) {
        
        // Coordinates are stored only when both latitude and longitude lie outside -0.001..0.001;
        // e.g. (52.37, 4.89) is kept, while (0.0005, 4.89) or (0, 0) leaves mCoordinates null.
        final double lMinRange = -0.001;
        final double lMaxRange = 0.001;
        
        if ((aLongitude < lMinRange || aLongitude > lMaxRange) && (aLatitude < lMinRange || aLatitude > lMaxRange)) {
            mCoordinates = new Coordinates(aLatitude, aLongitude);
        }
        mLabel = aLabel;
        // Runs after the coordinate check, so a query string in "lat,lon(label)" form replaces
        // both the coordinates and the label assigned above.
        addQueryString(aQueryString);
    }
    
    public boolean containsCoordinates() {
        // Reports false both when no coordinates were stored and when the stored ones fall outside
        // the valid range.
        return mCoordinates != null && coordinatesAreInRange();
    }
    
    public boolean containsQuery() {
        // Also rejects whitespace-only text such as "  ".
        return !Strings.isNullOrEmpty(mQuery) && !mQuery.trim().isEmpty();
    }
    
    public boolean containsLabel() {
        return !Strings.isNullOrEmpty(mLabel) && !mLabel.trim().isEmpty();
    }
    
    public Coordinates getCoordinates() {
        return mCoordinates;
    }
    
    public String getQuery() {
        return mQuery;
    }
    
    public String getLabel() {
        return mLabel;
    }
    
    private boolean coordinatesAreInRange() {
        // min and max coordinate allowed
        final double lMinLatRange = -90.001;
        // The open bounds are widened by 0.001, so exactly 90 or -180 still pass while 90.01
        // fails.
        final double lMaxLatRange = 90.001;
        final double lMinLonRange = -180.001;
        final double lMaxLonRange = 180.001;
        
        boolean lLatitudeInRange = mCoordinates.latitude > lMinLatRange && mCoordinates.latitude < lMaxLatRange;
        boolean lLongitudeInRange = mCoordinates.longitude > lMinLonRange && mCoordinates.longitude < lMaxLonRange;
        
        return lLatitudeInRange && lLongitudeInRange;
    }
    
    private void addQueryString(final String aQueryString) {
        if (aQueryString != null) {
            // Matches "lat,lon" with an optional leading space and minus sign on each number and
            // an optional "(label)" tail; groups 1 and 3 are the numbers and group 6 is the label.
            // E.g. "52.1, 4.3(Home)" gives 52.1, 4.3 and "Home".
            final Pattern lPattern = Pattern.compile(""
                    + "(\\s?\\-?[0-9]+(\\.[0-9]+)?),"
                    + "(\\s?\\-?[0-9]+(\\.[0-9]+)?)"
                    + "(\\((.*)\\))?$");
            final Matcher lMatch = lPattern.matcher(aQueryString.trim());
            if (lMatch.matches()) {
                mCoordinates = new Coordinates(
                        Double.parseDouble(lMatch.group(1)),
                        Double.parseDouble(lMatch.group(3)));
                // Null when there is no parenthesised tail, which overwrites any label given to
                // the constructor.
                mLabel = lMatch.group(6);
            } else if (aQueryString.trim().length() != 0) {
                // Any other non-blank text becomes the query; blank text leaves the query unset.
                mQuery = aQueryString.trim();
            }
        }
    }
}
