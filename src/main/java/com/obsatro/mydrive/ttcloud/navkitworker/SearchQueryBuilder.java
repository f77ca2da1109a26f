/*
 * Collects search parameters through chained setters and, in build(), validates them and assembles
 * a URL string in one of two layouts chosen by the version. Version 1 sends the query as a named
 * parameter. Version 2 puts the encoded query into the path, followed by a dot and the content
 * type. An unset object field stays null and an unset int field stays Integer.MIN_VALUE, and the
 * addQueryOptionalParam overloads leave out any parameter still holding its sentinel. The query is
 * URL-encoded when it is set, so build() appends it as it is stored.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SearchQueryBuilder extends QueryBuilder {

    /**
     * Version-2 parameter names, read only by prepareQueryV2. PARAM_V2_RADIUS and PARAM_RADIUS
     * hold the same text, so both layouts send "radius".
     */
    private static final String PARAM_V2_IDX_SET = "idxSet";
    private static final String PARAM_V2_LAT = "lat";
    private static final String PARAM_V2_LON = "lon";
    private static final String PARAM_V2_TYPE_AHEAD = "typeahead";
    private static final String PARAM_V2_TYPE_AHEAD_DEFAULT = "true";
    private static final String PARAM_V2_IDX_POI = "POI";
    /**
     * The Address and PointAddress index lists hold the same text. In version 2 the two types
     * differ only in whether minFuzzyLevel is also sent.
     */
    private static final String PARAM_V2_IDX_ADDR = "PAD,Addr,Str,Xstr,Geo";
    private static final String PARAM_V2_IDX_PAD = "PAD,Addr,Str,Xstr,Geo";
    private static final String PARAM_V2_MINFUZZYLEVEL = "minFuzzyLevel";
    private static final String PARAM_V2_MINFUZZYLEVEL_DEFAULT = "2";
    private static final String PARAM_API_KEY = "key";
    private static final String PARAM_V2_RADIUS = "radius";
    private static final String PARAM_V2_MAX_RESULTS = "limit";
    private static final String PARAM_QUERY = "query";
    private static final String PARAM_SEARCH_AREA_TYPE = "searchAreaType";
    private static final String PARAM_CENTER = "center";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_MAX_RESULTS = "maxResults";
    private static final String PARAM_REPORT = "report";
    private static final String PARAM_CALLBACK = "callback";
    private static final String PARAM_SEARCH_TYPE = "searchType";
    private static final String PARAM_SORT_BY = "sortBy";
    private static final String PARAM_LANGUAGE = "language";
    /**
     * Selects the layout in build(). Only 1 and 2 produce a URL; any other value passes validation
     * and returns an empty string.
     */
    private int mVersion = 1;

    private String key;
    private String query;
    private SearchAreaType searchAreaType;
    private NKWLatLong center;
    /**
     * Integer.MIN_VALUE means "not set", so that exact value can never be sent as a radius or
     * limit.
     */
    private int radius = Integer.MIN_VALUE;
    private int maxResults = Integer.MIN_VALUE;
    private String report;
    private String callback;
    private SearchType searchType;
    private SortByType sortBy;
    private String language;

    /**
     * Appended in lower case as the path suffix, for example JSON becomes "json", and left out
     * when null.
     */
    private ContentType contentType;
    private String baseURL;


    /**
     * In version 1 a type is sent by its lower-cased name, e.g. "pointaddressandpoi". Version 2
     * has no case for PointAddressAndPoi, so that type adds neither idxSet nor minFuzzyLevel.
     */
    @SuppressWarnings("SameReturnValue")
    public enum SearchType {
        Poi,
        Address,
        All,
        PointAddress,
        PointAddressAndPoi
    }

    @SuppressWarnings("SameReturnValue")
    public enum SearchAreaType {
        Circle,
        World
    }

    public enum SortByType {
        Score,
        Distance
    }

    /**
     * Private, so instances come only from the two static creators.
     */
    private SearchQueryBuilder() {
    }

    public static SearchQueryBuilder createBuilder() {
        return new SearchQueryBuilder();
    }

    /**
     * Sets only the layout version; the base URL must still be chosen, e.g. with
     * useBaseURLWithVersion and the same number.
     */
    public static SearchQueryBuilder createBuilderWithVersion(int version) {
        SearchQueryBuilder builder = new SearchQueryBuilder();
        builder.mVersion = version;
        return builder;
    }

    /**
     * Validation runs first, so a missing base URL, key or query throws before any text is
     * assembled.
     */
    @Override
    public String build() {
        validate();

        String url = "";
        switch (mVersion) {
            case 1:
                url = prepareQuery();
                break;
            case 2:
                url = prepareQueryV2();
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * Resolves the base URL for search mode through the inherited getBaseUrl.
     */
    public SearchQueryBuilder useDefaultBaseURL() {
        setBaseURL(getBaseUrl(Mode.SEARCH));
        return this;
    }

    public SearchQueryBuilder useBaseURLWithVersion(int version) {
        setBaseURL(getBaseUrl(Mode.SEARCH, version));
        return this;
    }


    public SearchQueryBuilder setBaseURL(String baseURL) {
        this.baseURL = baseURL;
        return this;
    }


    public SearchQueryBuilder setContentType(ContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    public SearchQueryBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Encodes with URLEncoder in UTF-8, so "New York" is stored as "New+York" and "a&b" as
     * "a%26b". The stored form is what validate() checks for emptiness.
     */
    public SearchQueryBuilder setQuery(String query) {
        this.query = createEncodedQuery(query);
        return this;
    }

    public SearchQueryBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public SearchQueryBuilder setSearchAreaType(SearchAreaType searchAreaType) {
        this.searchAreaType = searchAreaType;
        return this;
    }

    public SearchQueryBuilder setCenter(NKWLatLong center) {
        this.center = center;
        return this;
    }

    public SearchQueryBuilder setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public SearchQueryBuilder setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public SearchQueryBuilder setReport(String report) {
        this.report = report;
        return this;
    }

    public SearchQueryBuilder setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    public SearchQueryBuilder setSearchType(SearchType searchType) {
        this.searchType = searchType;
        return this;
    }

    public SearchQueryBuilder setSortBy(SortByType sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    /**
     * Throws when base URL, key or query is null or empty, when a Circle area or Distance sort has
     * no center, or when the World area has a radius. Builders from SearchQueryBuilderFactory
     * preset World, so setting any radius on them makes build() throw.
     */
    private void validate() {
        if (baseURL == null || baseURL.isEmpty()) throw new SearchQueryBuilderException();
        if (key == null || key.isEmpty()) throw new SearchQueryBuilderException();
        if (query == null || query.isEmpty()) throw new SearchQueryBuilderException();
        if ((searchAreaType == SearchAreaType.Circle || sortBy == SortByType.Distance) && center == null)
            throw new SearchQueryBuilderException();
        if (searchAreaType == SearchAreaType.World && radius != Integer.MIN_VALUE)
            throw new SearchQueryBuilderException();
        if (sortBy == SortByType.Distance && center == null)
            throw new SearchQueryBuilderException();
    }

    /**
     * Version-1 layout: baseURL, the content type, '?', the key string exactly as given with no
     * parameter name, then "&query=". The optional parameters follow in a fixed order.
     */
    private String prepareQuery() {
        StringBuilder urlQueryBuilder = new StringBuilder();
        urlQueryBuilder.append(baseURL);
        if (contentType != null)
            urlQueryBuilder.append(contentType.name().toLowerCase());
        urlQueryBuilder.append("?").append(key);
        urlQueryBuilder.append("&").append(PARAM_QUERY).append("=").append(query);

        addLanguageParamToQuery(language, urlQueryBuilder);
        addQueryOptionalParam(PARAM_SEARCH_AREA_TYPE, searchAreaType, urlQueryBuilder);
        // The center goes out as a single value built by getEncodedLatLong.
        addQueryOptionalParam(PARAM_CENTER, center, urlQueryBuilder);
        addQueryOptionalParam(PARAM_RADIUS, radius, urlQueryBuilder);
        addQueryOptionalParam(PARAM_MAX_RESULTS, maxResults, urlQueryBuilder);
        addQueryOptionalParam(PARAM_REPORT, report, urlQueryBuilder);
        addQueryOptionalParam(PARAM_CALLBACK, callback, urlQueryBuilder);
        addQueryOptionalParam(PARAM_SEARCH_TYPE, searchType, urlQueryBuilder);
        addQueryOptionalParam(PARAM_SORT_BY, sortBy, urlQueryBuilder);

        return urlQueryBuilder.toString();
    }

    /**
     * Version-2 layout. For example, a query "pizza" with JSON, a limit of 40, a center and Poi
     * gives baseURL + "pizza.json?" + key + "&typeahead=true&limit=40&lat=..&lon=..", then
     * language if supported, then "&minFuzzyLevel=2&idxSet=POI". typeahead is always sent.
     */
    private String prepareQueryV2() {
        StringBuilder urlQueryBuilder = new StringBuilder();
        urlQueryBuilder.append(baseURL);
        urlQueryBuilder.append(query).append('.');
        if (contentType != null)
            urlQueryBuilder.append(contentType.name().toLowerCase());
        urlQueryBuilder.append('?').append(key);
        urlQueryBuilder.append('&').append(PARAM_V2_TYPE_AHEAD).append('=').append(PARAM_V2_TYPE_AHEAD_DEFAULT);

        addQueryOptionalParam(PARAM_V2_MAX_RESULTS, maxResults, urlQueryBuilder);
        // lat and lon are written only when a center was set. The same center check never applies
        // to the radius.
        if (center != null) {
            addQueryOptionalParam(PARAM_V2_LAT, center.getLat(), urlQueryBuilder);
            addQueryOptionalParam(PARAM_V2_LON, center.getLon(), urlQueryBuilder);
        }
        addQueryOptionalParam(PARAM_V2_RADIUS, radius, urlQueryBuilder);

        addLanguageParamToQuery(language, urlQueryBuilder);

        // searchType is not checked by validate(), so a null value throws NullPointerException
        // here.
        switch (searchType) {
            case Poi:
                addQueryOptionalParam(PARAM_V2_MINFUZZYLEVEL, PARAM_V2_MINFUZZYLEVEL_DEFAULT, urlQueryBuilder);
                urlQueryBuilder.append('&').append(PARAM_V2_IDX_SET).append('=').append(PARAM_V2_IDX_POI);
                break;

            case Address:
                addQueryOptionalParam(PARAM_V2_MINFUZZYLEVEL, PARAM_V2_MINFUZZYLEVEL_DEFAULT, urlQueryBuilder);
                urlQueryBuilder.append('&').append(PARAM_V2_IDX_SET).append('=').append(PARAM_V2_IDX_ADDR);
                break;

            // Point-address searches add the index set but no minFuzzyLevel.
            case PointAddress:
                urlQueryBuilder.append('&').append(PARAM_V2_IDX_SET).append('=').append(PARAM_V2_IDX_PAD);
                break;

            // All adds minFuzzyLevel but no idxSet, so every index is left open.
            case All:
                addQueryOptionalParam(PARAM_V2_MINFUZZYLEVEL, PARAM_V2_MINFUZZYLEVEL_DEFAULT, urlQueryBuilder);
                break;

            default:
                break;
        }

        return urlQueryBuilder.toString();
    }

    private void addQueryOptionalParam(String key, String value, StringBuilder urlQueryBuilder) {
        if (value != null) urlQueryBuilder.append("&").append(key).append("=").append(value);
    }

    /**
     * The int overload skips the Integer.MIN_VALUE sentinel. Zero and negative values other than
     * that are still sent.
     */
    private void addQueryOptionalParam(String key, int value, StringBuilder urlQueryBuilder) {
        if (value != Integer.MIN_VALUE) urlQueryBuilder.append("&").append(key).append("=").append(value);
    }

    /**
     * Enum values are sent by their lower-cased constant name, e.g. Distance becomes "distance".
     */
    private void addQueryOptionalParam(String key, Enum<?> value, StringBuilder urlQueryBuilder) {
        if (value != null)
            urlQueryBuilder.append("&").append(key).append("=").append(value.name().toLowerCase());
    }

    private void addQueryOptionalParam(String key, NKWLatLong value, StringBuilder urlQueryBuilder) {
        if (value != null)
            urlQueryBuilder.append("&").append(key).append("=").append(value.getEncodedLatLong());
    }


    /**
     * Null, empty and four specific tags, matched ignoring case, count as unsupported. For those
     * the language parameter is simply left out, and no error is raised.
     */
    private boolean isLanguageSupported(String language) {
        return language != null &&
                !language.isEmpty() &&
                !language.equalsIgnoreCase("id-ID") &&
                !language.equalsIgnoreCase("he-IL") &&
                !language.equalsIgnoreCase("ro-RO") &&
                !language.equalsIgnoreCase("th-TH");
    }

    private void addLanguageParamToQuery(String language, StringBuilder urlQueryBuilder) {
        if (isLanguageSupported(language)) {
            urlQueryBuilder.append("&").append(PARAM_LANGUAGE).append("=").append(language);
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is only
     * wrapped as unchecked.
     */
    private String createEncodedQuery(String query) {
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * An inner non-static class thrown with no message, so the reason for a failure has to be read
     * from the validate() rules.
     */
    public class SearchQueryBuilderException extends RuntimeException {
    }

}
