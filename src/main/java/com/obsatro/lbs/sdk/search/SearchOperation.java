package com.obsatro.lbs.sdk.search;

import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A TomTom Search Query with its parameters.
 */
public class SearchOperation extends LBSOperation {
    private String categoryIdentifier;

    private String categoryFilterIdentifiers;

    private String locationIdentifier;

    private String keywordFilterIdentifiers;

    private Double distanceFilter;

    private String language;

    private String searchId;

    private int start;

    private int results = 20;

    private Coordinates latLon;

    private String seed;

    private String forceLat;

    private String forceLon;

    private Double distance;

    private boolean facets;

    private String what;

    private String where;

    private SearchListener listener;

    PlaceSearchSortType sort;

    private Boolean paidListings;

    List<NameValuePair> params = new ArrayList<NameValuePair>();

    public enum PlaceSearchSortType {
        DEFAULT,
        DISTANCE,
        RELEVANCE,
        NAME
    }

    /**
     *
     * @param language
     *            language / country code.
     * @param what
     *            Free text query describing the type of place to find (e.g.
     *            restaurants, theatres, museums, station, Amsterdam)
     * @param coords
     *            center coord to look for places around.
     * @param range
     *            Radius of interest to look for places around
     *            <code>coords</code>.
     * @param listener
     *            object to call when an answer is obtain (or error)
     * @throws Exception
     */
    public SearchOperation(final String language, final String what, final Coordinates coords, final double range,
            final SearchListener listener, final Object payload) throws Exception {
        super(0, payload);
        this.language = language;
        this.what = what;
        this.latLon = new Coordinates(coords);
        this.distance = range;
        setListener(listener);
    }

    /**
     *
     * @param language
     *            language / country code.
     * @param what
     *            Free text query describing the type of place to find (e.g.
     *            restaurants, theatres, museums, station, Amsterdam)
     * @param where
     *            location string sent as the <code>where</code> parameter
     * @param range
     *            Radius of interest to look for places around
     * @param listener
     *            object to call when an answer is obtain (or error)
     * @throws Exception
     */
    public SearchOperation(final String language, final String what, final String where, final double range,
            final SearchListener listener, final Object payload) throws Exception {
        super(0, payload);
        this.language = language;
        this.what = what;
        this.where = where;
        this.distance = range;
        setListener(listener);
    }

    public void setStartpage(int startpage) {
        this.start = startpage;
    }

    @Override
    public final void parseData(String dataString) {
        // getBytes uses the platform default charset to turn the response back into bytes.
        InputStream in = new ByteArrayInputStream(dataString.getBytes());
        SearchResponseFactory responseFactory = new SearchResponseFactory();
        // This is null when the response cannot be parsed or has no "response" field, and
        // callListener passes that null on.
        this.data = responseFactory.getSearchResultData(in);
        try {
            in.close();
        }
        catch (IOException e) {
            // Do nothing
        }
    }

    @Override
    public void callListener(Object payload) {
        if (listener != null) {
            Log.d("TrafficOperation", "Calling the listener for traffic");
            listener.handleSearchResult((SearchResultData) data, payload);
        }
    }

    private void setListener(SearchListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTemplateUrl(String requestVersion) {

        // Parameters accumulate in the params field, which is never cleared; each call appends the
        // full set again, so a second call repeats every key in the URL.
        addListParameters();
        StringBuffer servicesPath = new StringBuffer("/");
        servicesPath.append("searchapi");
        servicesPath.append("/api/1/place?");
        // Every name and value is URL-encoded as UTF-8 before being appended after "?".
        return "https://places.obsatro.com" + servicesPath.toString() + URLEncodedUtils.format(params, "UTF-8");

    }

    /**
     * add the key to the params list
     *
     * @param name name of the key
     * @param value value of the key
     */
    private void add(String name, String value) {
        params.add(new BasicNameValuePair(name, value));

    }

    /**
     * @param name
     * @param i
     */
    private void add(String name, int i) {
        params.add(new BasicNameValuePair(name, String.valueOf(i)));
    }

    /**
     * @param name
     * @param b
     */
    private void add(String name, boolean b) {
        params.add(new BasicNameValuePair(name, String.valueOf(b)));
    }

    /**
     * @param name
     * @param d
     */
    private void add(String name, double d) {
        params.add(new BasicNameValuePair(name, String.valueOf(d)));
    }

    /**
     * add all the input parameters
     *
     */
    private void addListParameters() {
        add("apiKey", SDKContext.getSearchKey());
        add("format", "JSON");
        add("source", "android");
        add("lang", language);
        add("results", results);
        // The seed is always sent as 1; the seed field is not read.
        add("seed", 1);
        // Start is sent only when positive, so 0 and negative values leave the server default.
        if (start > 0) {
            add("start", start);
        }

        if (paidListings != null) {
            add("paidListings", paidListings.booleanValue());
        }
        facets = true;

        // A category id takes priority: when it is set, what is not sent. Filters are joined with
        // a comma, so "7" plus "3,4" gives categoryId=7,3,4.
        if (notEmpty(categoryIdentifier)) {
            if (notEmpty(categoryFilterIdentifiers)) {
                add("categoryId", categoryIdentifier + "," + categoryFilterIdentifiers);
            }
            else {
                add("categoryId", categoryIdentifier);
            }
        }
        else if (notEmpty(what)) {
            add("what", what);
            if (notEmpty(categoryFilterIdentifiers)) {
                add("categoryId", categoryFilterIdentifiers);
            }
        }

        // Coordinates take priority over where; where is sent only when latLon is null.
        if (latLon != null) {
            add("lat", latLon.getLat());
            add("lng", latLon.getLon());
            // Any sort other than RELEVANCE, including null, DEFAULT and NAME, sends "distance".
            if (sort != PlaceSearchSortType.RELEVANCE) {
                add("sort", "distance");
            }
            else {
                add("sort", "relevance");

            }
            // The range from the constructor is skipped when distanceFilter is set, so "distance"
            // is sent at most once. A where-based search never sends the range.
            if (distance != null && this.distanceFilter == null) {

                add("distance", distance.doubleValue());
            }
        }
        else if (notEmpty(where)) {
            add("where", where);
        }

        if (distanceFilter != null) {
            add("distance", distanceFilter.doubleValue());
        }

        if (notEmpty(locationIdentifier)) {
            add("location", locationIdentifier);
        }

        if (notEmpty(keywordFilterIdentifiers)) {
            add("keyword", keywordFilterIdentifiers);
        }

    }

    /**
     * Both null and "" count as empty; a string of spaces does not.
     */
    public boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
