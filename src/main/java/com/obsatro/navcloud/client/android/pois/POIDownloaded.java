package com.obsatro.navcloud.client.android.pois;

/**
 * Posted on the NavCloud event bus when a POI file has been downloaded to the device.
 */
public class POIDownloaded {

    private final String relativePath;

    public POIDownloaded(String relativePath) {
        this.relativePath = relativePath;
    }

    /**
     * @return the POI file's directory, relative to the download directory.
     */
    public String getRelativePath() {
        return relativePath;
    }
}
