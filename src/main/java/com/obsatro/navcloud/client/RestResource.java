package com.obsatro.navcloud.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * For producing URLs to access REST resources.
 */
public enum RestResource {

	// Families of available REST resources.
	SESSIONS("sessions"),
	STREAMING("streaming"),
	ACTIVE_ROUTE("routes/active"),
	FAVORITES("favorites/locations"),
	USER_PROFILE_DATA("profile"),
	PRIVACY_AGREEMENT("agreement"),
	FORGET_ME("forgetme"),
	PING("ping"),
    TIMESTAMP("timestamp"),
    POI_DOWNLOAD_URLS("pois/download"),
    POI("pois"),
    POI_REMOVE("pois/remove"),
    GPX_UPLOAD("tracks/upload"),
    TRACKS("tracks"),
    /**
     * $1 and $2 are replaced by parameters in order, e.g. "7" and "ab" give
     * "tracks/7/points?hash=ab". Placeholders left without a parameter stay in the URL as-is.
     */
    TRACK_POINTS("tracks/$1/points?hash=$2"),
    TRACKS_POINTS_BATCH("tracks-points-batch"),
    DEVICES_COORDINATES("devices/$1/coordinates"),
	DEVICES_JOIN_COORDINATES("devices?join=coordinates");

	private final String path;

	private RestResource(String path) {
		this.path = path;
	}

	/**
	 * Get the URL for the given resource (replacing parameters if necessary).
	 *
	 * @param serverURL the server URL
	 * @param alternativePath the path to put in front of the resource path, or null for none
	 * @param parameters the parameters
	 * @return the corresponding URL
	 * @throws IllegalStateException if an invalid URL is formed
	 */
    public URL getResourceUrlWithAlternativePath(URL serverURL, String alternativePath, String ... parameters) throws IllegalStateException {
		try {
			String path = this.path;
			for (int paramIdx = 1; paramIdx <= parameters.length; paramIdx++) {
				path = path.replace("$" + paramIdx, parameters[paramIdx - 1]);
			}
			return alternativePath == null ? new URL(serverURL, path) :new URL(serverURL, alternativePath + "/" + path);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(String.format("Unable to determine URL for %s resource: %s", this, serverURL), e);
		}
	}

    /**
     * Get the URL for the given resource (replacing parameters if necessary).
     *
     * @param serverURL the server URL
     * @param parameters the parameters
     * @return the corresponding URL
     * @throws IllegalStateException if an invalid URL is formed
     */
    public URL getResourceUrl(URL serverURL, String ... parameters) throws IllegalStateException {
        // Passes the server URL's own path as the prefix, so the resource is placed under it
        // instead of replacing its last segment.
        return getResourceUrlWithAlternativePath(serverURL, serverURL.getPath(), parameters);
    }
}
