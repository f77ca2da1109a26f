package com.obsatro.mydrive.ttcloud.navkitworker;

import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SummarySearchV2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sylevia.commons.logging.Logger;

/**
 * <p>
 * Hardcoded fixes left for a change on L2 scenarios. Use this instead of spreading Duddie specific logic all over the NavKitWorker.
 *
 */
public final class FixForL2 {

    private FixForL2() {
    }

    /**
     * <p>
     * In L2, if you look for an empty string, you will still get results. This method turns a query consisting only of spaces
     * and/or pluses into an empty string.
     * </p>
     * 
     * @param searchQuery
     *            query string
     * @return an empty string if the query only holds spaces and/or pluses, the query unchanged otherwise
     */
    public static String fixForSpacesPluses(final String searchQuery) {
        // With matches() the pattern must cover the whole query, so " + +" and "" give "", while
        // "a +" is returned unchanged. A null query throws NullPointerException.
        final Pattern spacesAndOrPluses = Pattern.compile("(\\+|\\s)*");
        final Matcher m = spacesAndOrPluses.matcher(searchQuery);
        if (m.matches()) {
            // pass without any spaces or pluses
            return "";
        }
        // leave as is
        return searchQuery;
    }

    /**
     * <p>
     * Use this to the filter out POI results only in Argentina. NavKitWorker related
     * </p>
     * 
     * @return true if the POI should be filtered out
     */
    public static boolean shouldBeFiltered(final SummarySearchV2 resultsSummary, final Poi poi) {
        // do this only if Argentina
        if (resultsSummary.query != null && poi.getCountryCode() != null && resultsSummary.query.trim().length() == 3
                && poi.getCountryCode().equals("ARG")) {
            // filter the POIs
            for (final String postCode : poi.getPostcodes()) {
                // Only reached for POIs with country code "ARG" whose trimmed query is exactly
                // three characters long. Pattern.quote makes the query literal, and the match is
                // case-insensitive and may fall anywhere in the postcode, so "b12" filters a POI
                // with postcode "B1234". The untrimmed query is matched, so any surrounding spaces
                // must also appear in the postcode. Null postcodes are skipped.
                if (postCode != null) {
                    final Pattern pattern = Pattern.compile(Pattern.quote(resultsSummary.query), Pattern.CASE_INSENSITIVE);
                    final Matcher matcher = pattern.matcher(postCode);
                    if (matcher.find()) {
                        Logger.d("POI result filtered for Argentina issue: " + poi.getName());
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
