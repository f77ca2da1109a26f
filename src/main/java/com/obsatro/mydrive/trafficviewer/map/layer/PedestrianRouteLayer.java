/*
 * Draws a pedestrian route with the same teal outline and cyan inner stroke as the car route, but
 * the inner stroke is dashed. The base route layer calls the two paint setters in turn on each
 * draw, and the constructor loads the route points.
 */
package com.obsatro.mydrive.trafficviewer.map.layer;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * Simple implementation of TomTom Layer for drawing a pedestrian route
 */
public class PedestrianRouteLayer extends NavigationRouteLayer {

    public PedestrianRouteLayer(final TTMapView map, final CalculateRouteResponse route) {
        super(map);
        setRoute(route);
    }

    @Override
    protected void setOutlinePaint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setAlpha(255);
        paint.setColor(getContext().getResources().getColor(R.color.teal));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(NavigationRouteLayer.CAR_ROUTE_LINE_WIDTH);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void setInsidePaint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setAlpha(255);
        paint.setColor(getContext().getResources().getColor(R.color.cyan));
        paint.setStyle(Paint.Style.STROKE);
        // The inner stroke is 6 px wide, leaving a 2 px teal edge on each side.
        paint.setStrokeWidth(NavigationRouteLayer.CAR_ROUTE_LINE_WIDTH - NavigationRouteLayer.CAR_ROUTE_BORDER_WIDTH * 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Dashes are 3 px on and 15 px off from phase 0. The gaps show the teal outline, giving
        // cyan dashes along a teal line.
        paint.setPathEffect(new DashPathEffect(new float[]{3, 15}, 0));
    }
}
