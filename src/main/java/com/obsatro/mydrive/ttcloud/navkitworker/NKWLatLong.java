/*
 * Holds one coordinate pair and writes it as "lat,lon" text, so 52.5 and 13.4 give "52.5,13.4",
 * the form RoutingQueryBuilder joins with ":".
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

public class NKWLatLong {
    
    private double mLatitude;
    private double mLongitude;

    public NKWLatLong(final double latitude, final double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }
    
    public String getEncodedLatLong() {
        return mLatitude + ","  + mLongitude;
    }
    
    public String getLat() {
        return String.valueOf(mLatitude);
    }

    public String getLon() {
        return String.valueOf(mLongitude);
    }
}
