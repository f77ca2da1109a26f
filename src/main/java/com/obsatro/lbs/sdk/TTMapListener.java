package com.obsatro.lbs.sdk;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

/**
 * Hears what the user does on a {@link TTMapView}.
 */
public interface TTMapListener {

    void trafficIncidentTap(TrafficPoi poi);

    Drawable trafficIconCallBack(TrafficPoi poi);

    void trafficBalloonTap(TrafficPoi poi);

    /**
     * @param offset the anchor of the balloon, which the listener may change
     */
    View trafficBalloonCallback(TrafficPoi poi, SDKUtils.PointDouble offset);

    void onScroll();

    /** @return true when the zoom is handled and the map shall not zoom */
    boolean onMapZoom();

    /** @return true when the touch is handled and the map shall not move */
    boolean onMapTouched(MotionEvent event, Point point);

    boolean onMapMove();

    void onLongPress(Coordinates coordinates);

    void onSingleTap(Coordinates coordinates);

    void onDoubleTap(Coordinates coordinates);

    void onLocationChanged(double latitude, double longitude, float accuracy);
}
