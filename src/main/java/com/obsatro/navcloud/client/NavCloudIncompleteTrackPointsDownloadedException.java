/*
 * A NavCloudCommunicationException subtype adding nothing but its type, letting callers catch this
 * case on its own.
 */
package com.obsatro.navcloud.client;

public class NavCloudIncompleteTrackPointsDownloadedException extends NavCloudCommunicationException {
    private static final long serialVersionUID = 1L;

    public NavCloudIncompleteTrackPointsDownloadedException(String message) {
        super(message);
    }
}
