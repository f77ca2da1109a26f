/*
 * Base for shapes painted onto the map's canvas; subclasses implement draw and turn coordinates
 * into screen points through the map given at construction.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Canvas;
import android.graphics.Point;

import com.obsatro.lbs.sdk.util.Coordinates;

/**
 * Shapes drawn over the map tiles, below the markers.
 */
public abstract class TTGeometricLayer {

    private final TTMapView mMap;

    public TTGeometricLayer(final TTMapView map) {
        mMap = map;
    }

    public abstract void draw(Canvas canvas);

    protected Point toScreenPosition(final Coordinates coordinates) {
        return mMap.toScreenPosition(coordinates);
    }
}
