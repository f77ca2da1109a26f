package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import android.location.Location;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.obsatro.commons.map.NKWPoint;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * wraps calculate route response.
 */
public class CalculateRouteResponse {
    private static final String TAG = "CalculateRouteResponse";

    @Expose
    private String formatVersion;
    @Expose
    private String copyright;

    @Expose
    private List<Route> routes = new ArrayList<Route>();
    @Expose
    private List<OptimizedWaypoint> optimizedWaypoints = new ArrayList<OptimizedWaypoint>();
    @Expose
    private Report report;
    private RoutingQueryBuilder.TravelMode type;
    private Coordinates beginningOfPath;
    private Coordinates endOfPath;
    private int mCurrentRoute;
    /**
     * Cache filled by getImmutableAllLocations on first use. It only ever holds points from the
     * first leg of the first route.
     */
    private List<Location> mLocations = new ArrayList<>();
    @Nullable
    private String routeAddress;

    /**
     * Gets the format version.
     *
     * @return The format version.
     */
    public String getFormatVersion() {
        return formatVersion;
    }

    /**
     * Sets the format version.
     *
     * @param formatVersion The format version.
     */
    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    /**
     * Gets the copyright.
     *
     * @return The copyright.
     */
    public String getCopyright() {
        return copyright;
    }

    /**
     * Sets the copyright.
     *
     * @param copyright The copyright.
     */
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * Gets the routes.
     *
     * @return The routes.
     */
    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * Sets the routes.
     *
     * @param routes The routes.
     */
    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    /**
     * Gets the optimized waypoints.
     *
     * @return The optimized waypoints.
     */
    public List<OptimizedWaypoint> getOptimizedWaypoints() {
        return optimizedWaypoints;
    }

    /**
     * Sets the optimized waypoints.
     *
     * @param optimizedWaypoints The optimized waypoints.
     */
    public void setOptimizedWaypoints(List<OptimizedWaypoint> optimizedWaypoints) {
        this.optimizedWaypoints = optimizedWaypoints;
    }

    /**
     * Gets the report.
     *
     * @return The report.
     */
    public Report getReport() {
        return report;
    }

    /**
     * Sets the report.
     *
     * @param report The report.
     */
    public void setReport(Report report) {
        this.report = report;
    }

    public RoutingQueryBuilder.TravelMode getType() {
        return type;
    }

    public void setType(RoutingQueryBuilder.TravelMode type) {
        this.type = type;
    }

    public Coordinates getEndOfPath() {
        return endOfPath;
    }

    public void setEndOfPath(Coordinates endOfPath) {
        this.endOfPath = endOfPath;
    }

    public Coordinates getBeginningOfPath() {
        return beginningOfPath;
    }

    public void setBeginningOfPath(Coordinates beginningOfPath) {
        this.beginningOfPath = beginningOfPath;
    }

    @Nullable
    public String getRouteAddress() {
        return routeAddress;
    }

    public void setRouteAddress(@Nullable String routeAddress) {
        this.routeAddress = routeAddress;
    }

    @Override
    public String toString() {
        return "CalculateRouteResponse{"
                + "formatVersion='" + formatVersion + '\''
                + ", copyright='" + copyright + '\''
                + ", routes=" + routes
                + ", optimizedWaypoints=" + optimizedWaypoints
                + ", report=" + report
                + '}';
    }

    /**
     * Gets the currently selected route.
     *
     * @return The route index.
     */
    public int getCurrentRoute() {
        return mCurrentRoute;
    }

    /**
     * @return locations of the first leg of the first route
     */
    public List<Location> getImmutableAllLocations() {
        // The cache is built only while it is empty, so later changes to routes are not reflected.
        // If the first leg has no points, the cache stays empty and this check runs again on every
        // call.
        if (mLocations.size() == 0 && routes.size() > 0 && routes.get(0).getLegs().size() > 0) {
            List<Leg> legs = routes.get(0).getLegs();
            for (NKWPoint point : legs.get(0).getNKWPoints()) {
                // Only latitude and longitude are set; the provider is an empty string and all
                // other Location values keep their defaults.
                Location location = new Location("");
                location.setLatitude(point.getLatitude());
                location.setLongitude(point.getLongitude());
                mLocations.add(location);
            }
        }
        // The cached list itself is returned. Callers must not modify it, because that changes
        // what every later call returns.
        return mLocations;
    }

    /**
     * Updates the current route.
     *
     * @param currentRoute The current route.
     */
    public void updateCurrentRoute(int currentRoute) {
        // The index is stored as given, with no check against the size of routes.
        mCurrentRoute = currentRoute;
    }


    /**
     * @return First index is top left, second is bottom right
     */
    public Coordinates[] calculateBoundingBox() {
        List<Double> lats = new ArrayList<>();
        List<Double> lons = new ArrayList<>();
        // Current algorithm is based only on the first leg of the route.
        List<NKWPoint> nkwPoints = routes.get(0).getLegs().get(0).getNKWPoints();
        for (NKWPoint nkwPoint : nkwPoints) {
            lats.add(nkwPoint.getLatitude());
            lons.add(nkwPoint.getLongitude());
        }
        // endOfPath must be set before this call. It is added so the box also covers the end point
        // when the leg points stop short of it.
        lats.add(endOfPath.getLat());
        lons.add(endOfPath.getLon());
        // Max latitude with min longitude gives the top-left corner. For example, lats 52.1/52.4
        // and lons 4.8/5.0 give (52.4, 4.8) and (52.1, 5.0).
        return new Coordinates[]{new Coordinates(Collections.max(lats), Collections.min(lons)),
                new Coordinates(Collections.min(lats), Collections.max(lons))};
    }

    /**
     * Package-private: replaces the routes and the end point in one call.
     */
    void mockRoute(List<Route> route, Coordinates coor) {
        routes = route;
        endOfPath = coor;
    }
}
