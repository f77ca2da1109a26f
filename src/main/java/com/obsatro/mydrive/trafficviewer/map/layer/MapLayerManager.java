/*
 * Keeps the layers shown on an ONATTMapView. One optional navigation route layer is tracked apart
 * from a list of other geometric layers. A route response is turned into a car or pedestrian route
 * layer, depending on its travel mode. Setting a route layer first disposes of and removes the
 * previous one, so at most one route layer is attached at a time. The clear methods remove both
 * kinds of layer, and clear also closes the map balloons and repaints.
 */
package com.obsatro.mydrive.trafficviewer.map.layer;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.obsatro.lbs.sdk.TTGeometricLayer;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.util.ArrayList;
import java.util.List;

public class MapLayerManager implements LayersManager {

    private final ONATTMapView mapView;

    private List<TTGeometricLayer> displayedMapLayers = new ArrayList<>();

    /**
     * Absent when no route layer is attached; otherwise holds the layer currently added to the
     * map.
     */
    private Optional<NavigationRouteLayer> navigationRouteLayer = Optional.absent();

    public MapLayerManager(@NonNull final ONATTMapView attMapView) {
        Preconditions.checkNotNull(attMapView);
        mapView = attMapView;
    }

    @Override
    public void setNavigationLayer(final NavigationRouteLayer navigationRouteLayer) {
        // Releasing the old layer's bitmap and removing it first keeps only one route layer on the
        // map. Optional.of then throws if the argument is null.
        clearCarRoute();
        this.navigationRouteLayer = Optional.of(navigationRouteLayer);
        mapView.addGeometricLayer(navigationRouteLayer);
        mapView.invalidate();
    }

    @Override
    public void setNavigationLayer(@NonNull final CalculateRouteResponse routeResponse) {

        // Throws a RuntimeException for any travel mode other than car or pedestrian, leaving the
        // current route layer in place.
        if (routeResponse.getType() == RoutingQueryBuilder.TravelMode.CAR) {
            addCarRouteLayer(routeResponse);
        } else if (routeResponse.getType() == RoutingQueryBuilder.TravelMode.PEDESTRIAN) {
            addPedestrianRouteLayer(routeResponse);
        } else {
            throw new RuntimeException("This route type is not supported");
        }
    }

    @Override
    public void clear() {
        clearOtherLayers();
        clearCarRoute();

        displayedMapLayers.clear();
        mapView.closeAllBalloons();
        mapView.invalidate();
    }

    private void clearCarRoute() {
        if (navigationRouteLayer.isPresent()) {
            navigationRouteLayer.get().dispose();
            mapView.removeGeometricLayer(navigationRouteLayer.get());
            navigationRouteLayer = Optional.absent();
        }
    }

    private void clearOtherLayers() {
        for (TTGeometricLayer ttGeometricLayer : displayedMapLayers) {
            mapView.removeGeometricLayer(ttGeometricLayer);
        }
    }

    @Override
    public void addLayer(final TTGeometricLayer layerAdd) {

        // The old layers are removed and the whole list is then re-added with the new layer last,
        // so the map receives them in insertion order.
        final List<TTGeometricLayer> layers = new ArrayList<>(displayedMapLayers);
        layers.add(layerAdd);

        clearOtherLayers();

        displayedMapLayers = layers;

        for (TTGeometricLayer ttGeometricLayer : displayedMapLayers) {mapView.addGeometricLayer(ttGeometricLayer);}
        mapView.invalidate();
    }

    @Override
    public boolean hasLayer() {
        // Reflects only the navigation route layer, not the layers added through addLayer.
        return navigationRouteLayer.isPresent();
    }

    @Override
    public Optional<NavigationRouteLayer> getNavigationLayer() {
        return navigationRouteLayer;
    }

    @Override
    public void clearNavigationLayers() {

        // Does the same removal as clear, but it does not close balloons or invalidate the map
        // view, so the caller must trigger a repaint.
        clearOtherLayers();
        clearCarRoute();

        displayedMapLayers.clear();

    }

    private Resources getResources() {
        return mapView.getResources();
    }

    private void addCarRouteLayer(final CalculateRouteResponse routeResponse) {

        NavigationRouteLayer currentRouteLayer;

        currentRouteLayer = new CarRouteLayer(mapView, routeResponse);
        setNavigationLayer(currentRouteLayer);
    }

    private void addPedestrianRouteLayer(final CalculateRouteResponse routeResponse) {

        NavigationRouteLayer currentRouteLayer;

        currentRouteLayer = new PedestrianRouteLayer(mapView, routeResponse);
        setNavigationLayer(currentRouteLayer);
    }
}
