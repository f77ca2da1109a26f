/*
 * Stand-in for the NavKit worker, the online search, geocode and routing service at https://api.obsatro.com/
 * (written into the app's code). The JVM settings in the pom (surefire's argLine, the start) point that host at it
 * without a code change: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8749 send https through its proxy port,
 * which tunnels CONNECT api.obsatro.com:443 to its HTTPS server (any other host: 502), and
 * -Djavax.net.ssl.trustStore=stubs/standin/navkitworker/truststore.p12 trusts the certificate for api.obsatro.com
 * that server shows (its key: api.obsatro.com.p12 here). Addresses 127.* and localhost go direct, as by default.
 * - search/2/search/{query}.json: typeahead search of the places it holds (Places): every word of the query must
 *   begin a word of the place (with typeahead=false: be one), idxSet picks the result types, lat/lon give the
 *   distance and with radius a circle to search in, limit caps the results; best score first, then nearest.
 * - search/2/geocode/{query}.json: with countrySet, each of those countries' centre; else the countries whose
 *   name the query begins.
 * - routing/1/calculateRoute/{lat,lon:lat,lon...}/json: a route computed from the asked points (RouteCalculator)
 *   for travelMode, traffic and departAt or arriveAt.
 * Asked without a key it answers 403, with wrong parameters 400, on any other path 404.
 */
package standin.navkitworker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs two loopback listeners that work together: an HTTPS server on a free port that answers the
 * worker's JSON paths, and a plain proxy socket on the given port. For a CONNECT to the one host,
 * the proxy opens a socket to that server and pipes bytes both ways on pooled threads. serve
 * checks the method, the key and the path, dispatches to search, geocode or calculateRoute, turns
 * any Failure into an error body with its status, and gzips the body when the request accepts
 * gzip. stop closes the proxy first, which ends the accept loop, then stops the server and the
 * pool.
 */
public final class NavKitWorkerStandIn {

    /** the proxy port of the JVM setting https.proxyPort */
    public static final int PROXY_PORT = 8749;
    private static final String HOST = "api.obsatro.com:443";

    private static final String KEY_STORE = "stubs/standin/navkitworker/api.obsatro.com.p12";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    private static final Pattern SEARCH = Pattern.compile("/search/2/search/([^/]+)\\.json");
    private static final Pattern GEOCODE = Pattern.compile("/search/2/geocode/([^/]+)\\.json");
    private static final Pattern ROUTE = Pattern.compile("/routing/1/calculateRoute/([^/]+)/json");
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final int DEFAULT_LIMIT = 10;
    private static final int MAX_LIMIT = 100;

    private final HttpsServer mServer;
    private final ServerSocket mProxy;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private NavKitWorkerStandIn(final int port) throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        // the JVM's first TLS provider: under Robolectric that is Conscrypt, with which the JDK's own TLS fails
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/", this::serve);
        mServer.setExecutor(mExecutor);
        mServer.start();
        mProxy = new ServerSocket(port, 50, LOOPBACK);
        mExecutor.execute(this::acceptTunnels);
    }

    /**
     * @param port the proxy port: {@link #PROXY_PORT} for the app
     */
    public static NavKitWorkerStandIn start(final int port) throws IOException, GeneralSecurityException {
        return new NavKitWorkerStandIn(port);
    }

    public static void main(final String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PROXY_PORT);
        System.out.println("NavKit worker stand-in: https proxy on 127.0.0.1:"
                + (args.length > 0 ? args[0] : PROXY_PORT));
    }

    public void stop() throws IOException {
        mProxy.close();
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void acceptTunnels() {
        while (!mProxy.isClosed()) {
            try {
                final Socket client = mProxy.accept();
                mExecutor.execute(() -> tunnel(client));
            } catch (IOException e) {
                return; // stopped
            }
        }
    }

    /** Answers one proxy request: CONNECT api.obsatro.com:443 becomes a tunnel to the HTTPS server. */
    private void tunnel(final Socket client) {
        try (Socket c = client) {
            final InputStream in = c.getInputStream();
            final StringBuilder head = new StringBuilder();
            int b;
            // Reads byte by byte and stops at the blank line, so none of the client's TLS bytes
            // that follow the CONNECT head are consumed before the tunnel starts piping the same
            // stream.
            while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) {
                head.append((char) b);
            }
            final String[] requestLine = head.toString().split("\r\n")[0].split(" ");
            final OutputStream out = c.getOutputStream();
            // Any request that is not a CONNECT to exactly api.obsatro.com:443 gets 502, so plain
            // http requests sent through this port are never forwarded.
            if (requestLine.length < 2 || !"CONNECT".equals(requestLine[0]) || !HOST.equals(requestLine[1])) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(LOOPBACK, mServer.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                mExecutor.execute(() -> pipe(in, server));
                pipe(server.getInputStream(), c);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Copies until the end of {@code from}, then ends the output of {@code to}. */
    private static void pipe(final InputStream from, final Socket to) {
        final byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = from.read(buffer)) != -1) {
                to.getOutputStream().write(buffer, 0, count);
                to.getOutputStream().flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private void serve(final HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            final String path = exchange.getRequestURI().getRawPath();
            final Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            Matcher m;
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new Failure(405, "Only GET is served");
            } else if (params.get("key") == null || params.get("key").isEmpty()) {
                throw new Failure(403, "Developer Inactive: no API key");
            } else if ((m = SEARCH.matcher(path)).matches()) {
                answer = search(decode(m.group(1)), params);
            } else if ((m = GEOCODE.matcher(path)).matches()) {
                answer = geocode(decode(m.group(1)), params);
            } else if ((m = ROUTE.matcher(path)).matches()) {
                answer = calculateRoute(decode(m.group(1)), params);
            } else {
                throw new Failure(404, "Not found: " + path);
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = new JsonObject();
            answer.addProperty("formatVersion", "0.0.12");
            final JsonObject error = new JsonObject();
            error.addProperty("description", failure.getMessage());
            answer.add("error", error);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        final String encodings = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encodings != null && encodings.contains("gzip")) {
            final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject search(final String query, final Map<String, String> params) throws Failure {
        final int limit = intParam(params, "limit", DEFAULT_LIMIT);
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new Failure(400, "Invalid limit: " + limit);
        }
        final double[] position = position(params);
        final Integer radius = params.containsKey("radius") ? intParam(params, "radius", 0) : null;
        final boolean typeahead = "true".equals(params.get("typeahead"));
        final List<String> types = types(params.get("idxSet"));
        final List<String> queryWords = Places.words(query);

        final List<Object[]> found = new ArrayList<>();
        for (Places.Place place : Places.PLACES) {
            final double score = score(queryWords, typeahead, place);
            final double dist = position == null ? 0 : RouteCalculator.distance(position, new double[]{place.lat, place.lon});
            if (score > 0 && (types == null || types.contains(place.type)) && (radius == null || dist <= radius)) {
                found.add(new Object[]{place, score, dist});
            }
        }
        Collections.sort(found, Comparator.comparingDouble((Object[] f) -> -(double) f[1])
                .thenComparingDouble(f -> (double) f[2]));

        final JsonArray results = new JsonArray();
        // Results beyond limit are dropped only after sorting, while totalResults below still
        // counts every match; offset is always 0, so an offset parameter changes nothing.
        for (Object[] f : found.subList(0, Math.min(limit, found.size()))) {
            final Places.Place place = (Places.Place) f[0];
            final JsonObject result = place(place, params.get("language"));
            result.addProperty("score", Math.round((double) f[1] * 1000) / 1000.0);
            if (position != null) {
                result.addProperty("dist", Math.round((double) f[2] * 10) / 10.0);
            }
            results.add(result);
        }
        final JsonObject summary = new JsonObject();
        summary.addProperty("query", String.join(" ", queryWords));
        summary.addProperty("queryType", "NON_NEAR");
        summary.addProperty("numResults", results.size());
        summary.addProperty("offset", 0);
        summary.addProperty("totalResults", found.size());
        summary.addProperty("fuzzyLevel", 1);
        if (position != null) {
            final JsonObject geoBias = new JsonObject();
            geoBias.addProperty("lat", position[0]);
            geoBias.addProperty("lon", position[1]);
            summary.add("geoBias", geoBias);
        }
        return answer(summary, results);
    }

    /**
     * How well the query matches the place: 0 if a query word begins no word of the place; else the share of the
     * matched words that the query words cover, plus 1 if the query words begin the place's name.
     */
    private static double score(final List<String> queryWords, final boolean typeahead, final Places.Place place) {
        // With typeahead, query words [main, st] against place words [main, street] and name words
        // [main, street]: main matches exactly for 4/4 = 1, and st, as the last word, prefixes
        // street for 2/6. Covered is 1.333, which divided by 2 words gives 0.667, plus 1 because
        // "main street" begins with "main st": score 1.667.
        if (queryWords.isEmpty()) {
            return 0;
        }
        double covered = 0;
        for (int i = 0; i < queryWords.size(); i++) {
            final String queryWord = queryWords.get(i);
            final boolean prefixAllowed = typeahead && i == queryWords.size() - 1;
            double best = 0;
            for (String word : place.words) {
                if (word.equals(queryWord) || prefixAllowed && word.startsWith(queryWord)) {
                    best = Math.max(best, (double) queryWord.length() / word.length());
                }
            }
            if (best == 0) {
                return 0;
            }
            covered += best;
        }
        final String names = String.join(" ", place.nameWords);
        return covered / queryWords.size() + (names.startsWith(String.join(" ", queryWords)) ? 1 : 0);
    }

    private static JsonObject place(final Places.Place place, final String language) {
        final JsonObject result = new JsonObject();
        result.addProperty("type", place.type);
        result.addProperty("id", place.country.iso2 + "/" + place.type.replace(" ", "") + "/p0/"
                + Places.PLACES.indexOf(place));
        result.addProperty("info", "search:standin:" + Places.PLACES.indexOf(place));
        if (place.name != null) {
            final JsonObject poi = new JsonObject();
            poi.addProperty("name", place.name);
            if (place.phone != null) {
                poi.addProperty("phone", place.phone);
            }
            final String categoryName = place.category.replace('_', ' ').toLowerCase(Locale.ROOT);
            final JsonArray categories = new JsonArray();
            categories.add(categoryName);
            poi.add("categories", categories);
            final JsonObject name = new JsonObject();
            name.addProperty("nameLocale", language == null ? "en-US" : language);
            name.addProperty("name", categoryName);
            final JsonArray names = new JsonArray();
            names.add(name);
            final JsonObject classification = new JsonObject();
            classification.addProperty("code", place.category);
            classification.add("names", names);
            final JsonArray classifications = new JsonArray();
            classifications.add(classification);
            poi.add("classifications", classifications);
            result.add("poi", poi);
        }
        final JsonObject address = new JsonObject();
        address.addProperty("streetNumber", place.number);
        address.addProperty("streetName", place.street);
        address.addProperty("municipalitySubdivision", place.municipalitySubdivision);
        address.addProperty("municipality", place.municipality);
        address.addProperty("countrySubdivision", place.countrySubdivision);
        address.addProperty("postalCode", place.postalCode);
        address.addProperty("countryCode", place.country.iso2);
        address.addProperty("country", place.country.name);
        address.addProperty("countryCodeISO3", place.country.iso3);
        address.addProperty("freeformAddress", place.freeformAddress());
        result.add("address", address);
        result.add("position", position(place.lat, place.lon));
        return result;
    }

    /**
     * Reads only countrySet and the query, so limit, lat and lon do not change the answer, and
     * every result scores 1.0. Unknown codes are skipped, so a countrySet made only of unknown
     * codes gives an empty result list rather than an error.
     */
    private static JsonObject geocode(final String query, final Map<String, String> params) {
        final List<Places.Country> countries = new ArrayList<>();
        final String countrySet = params.get("countrySet");
        if (countrySet != null) {
            for (String code : countrySet.split(",")) {
                final Places.Country country = Places.COUNTRIES.get(code.trim().toLowerCase(Locale.ROOT));
                if (country != null) {
                    countries.add(country);
                }
            }
        } else {
            final String asked = String.join(" ", Places.words(query));
            for (Places.Country country : Places.COUNTRIES.values()) {
                if (!asked.isEmpty() && String.join(" ", Places.words(country.name)).startsWith(asked)) {
                    countries.add(country);
                }
            }
        }
        final JsonArray results = new JsonArray();
        for (Places.Country country : countries) {
            final JsonObject result = new JsonObject();
            result.addProperty("type", "Geography");
            result.addProperty("entityType", "Country");
            result.addProperty("id", country.iso2);
            result.addProperty("score", 1.0);
            final JsonObject address = new JsonObject();
            address.addProperty("countryCode", country.iso2);
            address.addProperty("country", country.name);
            address.addProperty("countryCodeISO3", country.iso3);
            address.addProperty("freeformAddress", country.name);
            result.add("address", address);
            result.add("position", position(country.lat, country.lon));
            results.add(result);
        }
        final JsonObject summary = new JsonObject();
        summary.addProperty("query", query);
        summary.addProperty("queryType", "NON_NEAR");
        summary.addProperty("numResults", results.size());
        summary.addProperty("offset", 0);
        summary.addProperty("totalResults", results.size());
        return answer(summary, results);
    }

    private static JsonObject calculateRoute(final String locations, final Map<String, String> params)
            throws Failure {
        final List<double[]> points = new ArrayList<>();
        for (String location : locations.split(":")) {
            final String[] latLon = location.split(",");
            try {
                points.add(checked(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
            } catch (RuntimeException e) {
                throw new Failure(400, "Invalid request: invalid location " + location);
            }
        }
        if (points.size() < 2) {
            throw new Failure(400, "Invalid request: at least 2 locations are needed");
        }
        final String travelMode = params.containsKey("travelMode") ? params.get("travelMode") : "car";
        if (!"car".equals(travelMode) && !"pedestrian".equals(travelMode)) {
            throw new Failure(400, "Invalid travelMode: " + travelMode);
        }
        final boolean pedestrian = "pedestrian".equals(travelMode);
        final boolean traffic = !"false".equals(params.get("traffic"));
        ZonedDateTime departure;
        if (params.containsKey("arriveAt")) {
            final ZonedDateTime arrival = time(params.get("arriveAt"));
            departure = arrival;
            // the travel time depends on the departure (rush hours): settle it in a few rounds
            for (int round = 0; round < 3; round++) {
                departure = arrival.minusSeconds(RouteCalculator.travelSeconds(points, pedestrian, traffic, departure));
            }
        } else {
            departure = time(params.containsKey("departAt") ? params.get("departAt") : "now");
        }
        final JsonObject answer = RouteCalculator.route(points, pedestrian, traffic, departure);
        final JsonArray settings = new JsonArray();
        final Map<String, String> effective = new LinkedHashMap<>(params);
        effective.put("locations", locations);
        effective.put("travelMode", travelMode);
        effective.put("traffic", String.valueOf(traffic));
        for (Map.Entry<String, String> entry : effective.entrySet()) {
            final JsonObject setting = new JsonObject();
            setting.addProperty("key", entry.getKey());
            setting.addProperty("value", entry.getValue());
            settings.add(setting);
        }
        final JsonObject report = new JsonObject();
        report.add("effectiveSettings", settings);
        answer.add("report", report);
        return answer;
    }

    private static ZonedDateTime time(final String text) throws Failure {
        if ("now".equals(text)) {
            // Times without a zone, and now, are taken in the JVM's default zone; now drops its
            // sub-second part.
            return ZonedDateTime.now(ZoneId.systemDefault()).withNano(0);
        }
        try {
            return LocalDateTime.parse(text).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException e) {
            throw new Failure(400, "Invalid date: " + text);
        }
    }

    private static JsonObject answer(final JsonObject summary, final JsonArray results) {
        final JsonObject answer = new JsonObject();
        answer.add("summary", summary);
        answer.add("results", results);
        return answer;
    }

    private static JsonObject position(final double lat, final double lon) {
        final JsonObject position = new JsonObject();
        position.addProperty("lat", lat);
        position.addProperty("lon", lon);
        return position;
    }

    /** lat and lon of the query, {@code null} if it has neither */
    private static double[] position(final Map<String, String> params) throws Failure {
        if (!params.containsKey("lat") && !params.containsKey("lon")) {
            return null;
        }
        try {
            return checked(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
        } catch (RuntimeException e) {
            throw new Failure(400, "Invalid lat/lon: " + params.get("lat") + "," + params.get("lon"));
        }
    }

    private static double[] checked(final double lat, final double lon) {
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new IllegalArgumentException();
        }
        return new double[]{lat, lon};
    }

    /** the result types an idxSet asks for, {@code null} for all */
    private static List<String> types(final String idxSet) {
        if (idxSet == null) {
            return null;
        }
        final List<String> types = new ArrayList<>();
        for (String index : idxSet.split(",")) {
            switch (index) {
                case "POI": types.add("POI"); break;
                case "PAD": types.add("Point Address"); break;
                case "Addr": types.add("Address Range"); break;
                case "Str": types.add("Street"); break;
                case "Xstr": types.add("Cross Street"); break;
                case "Geo": types.add("Geography"); break;
                default: break;
            }
        }
        return types;
    }

    private static int intParam(final Map<String, String> params, final String name, final int absent)
            throws Failure {
        try {
            return params.containsKey(name) ? Integer.parseInt(params.get(name)) : absent;
        } catch (NumberFormatException e) {
            throw new Failure(400, "Invalid " + name + ": " + params.get(name));
        }
    }

    private static Map<String, String> params(final String rawQuery) {
        final Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                } else if (!pair.isEmpty()) {
                    params.put(decode(pair), "");
                }
            }
        }
        return params;
    }

    private static String decode(final String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An answer other than 200, with its status. */
    private static final class Failure extends Exception {
        final int status;

        Failure(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }
}
