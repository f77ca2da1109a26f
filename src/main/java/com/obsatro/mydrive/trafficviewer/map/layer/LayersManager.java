/*
 * Contract for keeping one navigation route layer and any number of extra geometric layers on a
 * map. Callers can add, replace or clear them. hasLayer and getNavigationLayer report only the
 * navigation route.
 */
package com.obsatro.mydrive.trafficviewer.map.layer;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.TTGeometricLayer;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

public interface LayersManager {

    void addLayer(final TTGeometricLayer layer);

    boolean hasLayer();

    Optional<NavigationRouteLayer>getNavigationLayer();

    void setNavigationLayer(final NavigationRouteLayer navigationRouteLayer);

    void setNavigationLayer(final CalculateRouteResponse routeResponse);

    void clearNavigationLayers();

    void clear();
}
