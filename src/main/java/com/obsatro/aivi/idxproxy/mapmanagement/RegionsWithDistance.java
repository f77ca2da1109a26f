package com.obsatro.aivi.idxproxy.mapmanagement;

/**
 * Class to hold Regions and their Distance from a favorite region (Home,Work)
 */

public class RegionsWithDistance {


    public long distance;      //Distance
    public int regionId;      //Region

    /**
     * Wrapper class for retrieving Regions and their distance from Favorite
     * @param distance          Distance for the region from a favorite
     * @param regionId          The region
     */
    public RegionsWithDistance(final long distance, final int regionId ) {
        // Plain holder: nothing is validated, and distance and regionId are stored exactly as
        // passed.
        this.distance = distance;
        this.regionId = regionId;
    }

}
