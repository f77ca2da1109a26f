package com.obsatro.navcloud.client.android.pois;

/**
 * Posted on the NavCloud event bus when a synchronized POI file has been deleted from the device.
 */
public class POIDeleted {

    private final String name;

    public POIDeleted(String name) {
        this.name = name;
    }

    /**
     * @return the POI file's name without extension (the name of its directory).
     */
    public String getName() {
        return name;
    }
}
