/*
 * Stand-in for the online map services the map SDK (com.obsatro.lbs.sdk) talks to: map tiles, traffic tiles,
 * traffic incidents and reverse geocoding. A small HTTP server on 127.0.0.1; SDKContext's base URL setting
 * (src/main/resources/com/obsatro/lbs/sdk/sdk.properties, or the system property lbs.base.url) points at it.
 * Map tiles are blank placeholder PNGs; traffic tiles mark the incidents it holds that fall in the tile; the
 * incidents are those of the asked box, clustered by the asked zoom; reverse geocoding gives the places it holds
 * near the asked position, nearest first.
 */
package standin.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapsStandIn {

    /** the port of sdk.properties' base.url */
    public static final int DEFAULT_PORT = 8713;

    private static final String NUM = "(-?[0-9.]+)";
    private static final Pattern MAP_TILE = Pattern.compile("/map/1/tile/basic/main/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern TRAFFIC_TILE = Pattern.compile(
            "/(?:traffic/map/4/tile/incidents|lbs/map/3/traffic)/[a-z0-9]+/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern INCIDENTS = Pattern.compile("/traffic/services/4/incidentDetails/[a-z0-9]+/"
            + NUM + ',' + NUM + ',' + NUM + ',' + NUM + "/(\\d+)/-?\\d+/json");
    private static final Pattern REVERSE_GEOCODE = Pattern.compile("/search/2/reverseGeocode/" + NUM + ',' + NUM
            + "\\.json");

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    private MapsStandIn(final int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * @param port 0 for any free port
     */
    public static MapsStandIn start(final int port) throws IOException {
        return new MapsStandIn(port);
    }

    public static void main(final String[] args) throws IOException {
        final MapsStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("maps stand-in on " + standIn.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** the paths asked so far, in order */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        try {
            Matcher m;
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", new byte[0]);
            } else if ((m = MAP_TILE.matcher(path)).matches() && isTile(m)) {
                reply(exchange, 200, "image/png", Tiles.mapTile());
            } else if ((m = TRAFFIC_TILE.matcher(path)).matches() && isTile(m)) {
                reply(exchange, 200, "image/png", Tiles.trafficTile(Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            } else if ((m = INCIDENTS.matcher(path)).matches()) {
                reply(exchange, 200, "application/json", Incidents.json(Double.parseDouble(m.group(1)),
                        Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)),
                        Double.parseDouble(m.group(4)), Integer.parseInt(m.group(5))).getBytes(StandardCharsets.UTF_8));
            } else if ((m = REVERSE_GEOCODE.matcher(path)).matches()) {
                reply(exchange, 200, "application/json", Places.reverseGeocode(Double.parseDouble(m.group(1)),
                        Double.parseDouble(m.group(2))).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** z, x, y of a tile that exists */
    private static boolean isTile(final Matcher m) {
        final int z = Integer.parseInt(m.group(1));
        if (z > 22) {
            return false;
        }
        final long count = 1L << z;
        return Long.parseLong(m.group(2)) < count && Long.parseLong(m.group(3)) < count;
    }

    private static void reply(final HttpExchange exchange, final int status, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
