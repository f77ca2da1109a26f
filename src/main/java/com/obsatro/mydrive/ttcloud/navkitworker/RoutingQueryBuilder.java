package com.obsatro.mydrive.ttcloud.navkitworker;

import com.google.common.base.Preconditions;
import com.obsatro.lbs.sdk.util.Coordinates;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 *     Helps building an url for online routing service.
 * </p>
 */
public final class RoutingQueryBuilder extends QueryBuilder {

    public static final ContentType DEFAULT_CONTENT_TYPE = ContentType.JSON;
    public static final TravelMode DEFAULT_TRAVEL_MODE = TravelMode.CAR;

    /**
     * The colons are written pre-encoded as %3A, so 09:05:30 comes out as 09%3A05%3A30. One
     * formatter per builder, since SimpleDateFormat is not thread-safe. It uses the default time
     * zone.
     */
    private final SimpleDateFormat mSimpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH'%3A'mm'%3A'ss", Locale.US);

    private static final String LAT_LONG_PLACEHOLDER = "%s";
    private static final String PARAM_POINTS_JOINER = ":";
    private static final String PARAM_KEY_TRAVEL_MODE = "travelMode=";
    private static final String PARAM_KEY_TRAFFIC = "traffic=";
    private static final String PARAM_KEY_DEPART_AT = "departAt=";
    private static final String PARAM_KEY_ARRIVE_AT = "arriveAt=";

    private boolean traffic = true;

    private String apiKey;

    private Date departAt = null;

    private Date arriveAt = null;

    private ContentType contentType = DEFAULT_CONTENT_TYPE;

    private TravelMode travelMode = DEFAULT_TRAVEL_MODE;

    private List<NKWLatLong> points;

    public static enum TravelMode {
        CAR, PEDESTRIAN;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.US);
        }

    }

    /**
     * Instances come only from createBuilder.
     */
    private RoutingQueryBuilder() {

    }

    public static RoutingQueryBuilder createBuilder() {
        return new RoutingQueryBuilder();
    }

    /**
     * Use this method to create the actual url. <br>
     * Can thrown an unchecked exception if {@link #checkConditionsAndThrow()} requirements are violated.
     *
     * @return Single String url.
     */
    @Override
    public String build() {
        // Fails before any URL is built, so a missing key or too few points never produce a
        // request.
        checkConditionsAndThrow();
        return createURL();
    }

    /**
     * Set the api key for this request.
     *
     * @param requestParam
     *                      String with the api key.
     * @return This builder.
     */
    RoutingQueryBuilder apiKey(final String requestParam) {
        // Takes the whole "key=value" pair, as returned by getPairApiKey, since createURL places
        // it after "?" unchanged.
        apiKey = requestParam;
        return this;
    }

    /**
     * This will determine from how many points (and in which order) this request will construct the route.
     *
     * @param values
     *            One ore more points.
     * @return This builder.
     */
    public RoutingQueryBuilder points(final List<NKWLatLong> values) {
        // The list is kept by reference, so later changes to it show up in build().
        points = values;
        return this;
    }

    /**
     * This will determine from how many points (and in which order) this request will construct the route.
     *
     * @param nkwPointCoordinates
     *            One ore more points.
     * @return This builder.
     */
    public RoutingQueryBuilder points(final Coordinates... nkwPointCoordinates) {
        // Replaces any earlier points. Calling it with no arguments gives an empty list, which
        // build() rejects.
        points = new ArrayList<>();
        for (Coordinates coordinates : nkwPointCoordinates) {
            points.add(new NKWLatLong(coordinates.latitude, coordinates.longitude));
        }
        return this;
    }

    /**
     * Set content type of the a request.
     *
     * @param contentType
     *            XML, JSON, JSONP accepted.
     * @return This builder.
     */
    public RoutingQueryBuilder contentType(final ContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * The travel model, car or pedestrian. The default is {@link #DEFAULT_TRAVEL_MODE}.
     *
     * @param mode
     *            Any of the supported {@link TravelMode}.
     * @return This builder.
     */
    public RoutingQueryBuilder travelMode(final TravelMode mode) {
        travelMode = mode;
        return this;
    }

    /**
     * Whether this will take into account traffic information. The default is true.
     *
     * @param value
     *            True or false.
     * @return This builder.
     */
    public RoutingQueryBuilder traffic(final boolean value) {
        traffic = value;
        return this;
    }

    /**
     * The date you want to depart.
     *
     * @param date
     *            Date object. Default this will compute from the request time.
     * @return This builder.
     */
    public RoutingQueryBuilder departAt(final Date date) {
        departAt = date;
        return this;
    }

    /**
     * The date you want to arrive. Ignored when a departure date is set.
     *
     * @param date
     *            Date object.
     * @return This builder.
     */
    public RoutingQueryBuilder arriveAt(final Date date) {
        arriveAt = date;
        return this;
    }

    /**
     * This constructs the actual URL.
     *
     * @return Single String url line.
     */
    private String createURL() {
        String departAtParameter = "now";
        String arriveAtParameter = null;

        // A departure time wins over an arrival time. With neither set, departAt=now is sent.
        if (departAt != null) {
            departAtParameter = mSimpleFormat.format(departAt);
        } else if (arriveAt != null) {
            arriveAtParameter = mSimpleFormat.format(arriveAt);
        }

        String routingQuery = getBaseUrl(Mode.ROUTING) + LAT_LONG_PLACEHOLDER + "/" + contentType + "?" + apiKey + "&"
                + PARAM_KEY_TRAVEL_MODE + travelMode + "&"
                + PARAM_KEY_TRAFFIC + traffic;
        routingQuery = String.format(routingQuery, getNKWLatLongFormattedList(points));
        // Appended only after String.format, because the formatted times hold %3A, which would be
        // read as a format specifier.
        routingQuery += '&' + ((arriveAtParameter == null) ? (PARAM_KEY_DEPART_AT + departAtParameter) : (PARAM_KEY_ARRIVE_AT + arriveAtParameter));
        return routingQuery;
    }

    /**
     * Called by {@link #build()} to verify conditions for creating a valid url.
     *
     * @throws java.lang.NullPointerException
     *             From {@link Preconditions}.
     * @throws IllegalArgumentException
     *             From {@link Preconditions}.
     */
    private void checkConditionsAndThrow() {
        // Needs at least two points and a key. Content type and travel mode have defaults.
        Preconditions.checkNotNull(points);
        Preconditions.checkArgument(points.size() >= 2, "You need to provide at least two coordinates");
        Preconditions.checkNotNull(apiKey);
    }

    /**
     * Construction of the single line source of query path
     *
     * @param latLongs List of nkw Latitude- lingitude representation
     * @return API transport request representation
     */
    static String getNKWLatLongFormattedList(List<NKWLatLong> latLongs) {
        // Points are joined by ":", so (52.1,4.3) and (52.4,4.9) give "52.1,4.3:52.4,4.9". An
        // empty list gives "".
        String latLongStr = "";
        for (int i = 0; i < latLongs.size(); i++) {
            latLongStr += latLongs.get(i).getEncodedLatLong();
            if (i < latLongs.size() - 1) {
                latLongStr += PARAM_POINTS_JOINER;
            }
        }
        return latLongStr;
    }
}
