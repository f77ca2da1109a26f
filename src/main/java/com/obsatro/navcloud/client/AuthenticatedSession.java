package com.obsatro.navcloud.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.obsatro.navcloud.client.domain.Coordinates;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.POIFile;
import com.obsatro.navcloud.client.domain.PointsChunk;
import com.obsatro.navcloud.client.domain.Track;
import com.obsatro.navcloud.client.domain.TrackPoint;
import com.obsatro.navcloud.client.domain.TrackState;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Session to connect as a user and access his/her data.
 */
@ParametersAreNonnullByDefault
public interface AuthenticatedSession {
    /**
     * Default inactivity timeout in milliseconds for WebSocket streaming of the change feed.
     * See {@link #monitorChangeFeed(FeedListener, long)}.
     */
    static final long DEFAULT_STREAMING_INACTIVITY_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Listener interface for use by concurrent fetching of all track points.
     */
    @ParametersAreNonnullByDefault
    public static interface TrackPointsChunkListener {
        /**
         * Receives a chunk with track points for a track.
         *
         * @param trackId   ID of the track.
         * @param newPoints chunk of new track points for a track.
         */
        void onNewChunk(final UUID trackId, final PointsChunk newPoints);

        /**
         * Called when streaming or polling is finished.
         *
         * @param session the connection that was finished.
         */
        void onFinished(final AuthenticatedSession session);

        /**
         * Triggered when the feed was stopped.
         *
         * @param session the session associated with this listener.
         */
        void onFeedCancelled(final AuthenticatedSession session);
    }

    /**
     * @return the credentials used to create this account.
     */
    OAuth getCredentials();

    /**
     * Return the principal identifier related to this session.
     *
     * @return The principal identifier for this session.
     */
    String getPrincipalIdentifier();

    /**
     * @return the identifier of the device that is associated with this session.
     */
    String getDeviceId();

    /**
     * @return the username associated with this account.
     */
    String getUsername();

    /**
     * Retrieves the unique identifier of this user
     *
     * @return the identifier of the user on the server.
     */
    String getUserIdentifier();

    /**
     * @return provider identifier associated with the authenticated session.
     */
    String getProviderIdentifier();

    /**
     * Returns the tracks of the account.
     *
     * @return the tracks associated with this account.
     */
    Tracks getTracks();

    /**
     * Renames a track.
     *
     * @param oldTrackId ID of the track to rename.
     * @param newName    new name of the track.
     * @return updated tracks of this account.
     */
    Tracks renameTrack(final UUID oldTrackId, final String newName);

    /**
     * Renames one or more tracks at once.
     *
     * @param mapWithNewNames a map with the IDs of the tracks as key and the new names of the track as value.
     * @return updated tracks of this account.
     */
    Tracks renameTracks(final Map<UUID, String> mapWithNewNames);

    /**
     * Returns the POIs of the account.
     *
     * @return the POIs of this account.
     */
    POIs getPOIs();

    /**
     * Deletes one or more POI files.
     *
     * @param poiFileIds unique files IDs of the POI files that need to be deleted.
     * @return IDs of the POI files that are no longer present on the server.
     */
    List<POIRemovalResult> deletePOIFiles(final String... poiFileIds);

    /**
     * Returns favorites of the account.
     *
     * @return FavoritesCollection that holds all the favorites.
     */
    Favorites getFavorites();

    /**
     * Updates the location of the user's home
     * <p/>
     * If a home is already associated with this user, it will be overwritten. If no home exists with the given location, one will be created.
     * If a home is already associated to the user, applies CRDT-merge.
     *
     * @param home location of the home.
     * @return The user's updated favorites.
     */
    Favorites updateHome(Favorite home);

    /**
     * Updates the location of the work for the user.
     * <p/>
     * If a work document is already associated with this user, it will be overwritten. If no work exists with the given location, one will be
     * created.
     * If a work is already associated to the user, applies CRDT-merge.
     *
     * @param work location of the item.
     * @return The user's updated favorites.
     */
    Favorites updateWork(Favorite work);

    /**
     * Add a favorite for the user.
     * <p/>
     * If a favorite is already in the set of favorites and it is marked as removed, marked as added by applying CRDT-merge.
     * If it already exists, the operation will have no effect.
     *
     * @param favorite the favorite that needs to be added.
     * @return The user's favorites.
     */
    Favorites addFavorite(Favorite favorite);

    /**
     * Updates a favorite of the user, matched by its id.
     *
     * @param favorite the favorite with its new values.
     * @return The user's favorites.
     */
    Favorites updateFavorite(Favorite favorite);

    /**
     * Replaces the user's favorites with the provided set of favorites.
     * <p/>
     * Overwrites the registered favorites by performing CRDT-merge if the user
     * already has favorites.
     *
     * @param fc a set of favorites with its ETag.
     * @return The user's favorites.
     */
    Favorites setFavorites(Favorites fc);

    /**
     * Delete the home currently associated to the user.
     * <p/>
     * If a home is already associated to the user, applies CRDT-merge.
     *
     * @return The user's updated favorites.
     */
    Favorites deleteHome();

    /**
     * Delete the work currently associated to the user.
     * <p/>
     * If a work is already associated to the user, applies CRDT-merge.
     *
     * @return The user's updated favorites.
     */
    Favorites deleteWork();

    /**
     * Delete a favorite.
     * <p/>
     * If the favorite does not exist, the operation will have no effect.
     * If it does exist, it will be marked as removed by applying CRDT-merge.
     *
     * @param favorite the favorite that needs to be deleted.
     * @return The user's updated favorites.
     */
    Favorites deleteFavorite(Favorite favorite);

    /**
     * Deletes the user from the system.
     * <p/>
     * After deleting, the user will no longer be able to connect through
     * this wrapper.
     * <p/>
     * Beware that this action cannot be undone.
     */
    void forgetMe();

    /**
     * Save this account to the prefs store.
     */
    void save(PersistenceHandler pairs, String key);

    /**
     * Delete the credentials from the preferences.
     */
    void delete(PersistenceHandler prefs, String key);

    /**
     * Upload a GPX file with tracks to the account.
     * <p/>
     * The tracks from the GPX file will be added to the account.
     *
     * @param name    name of the file.
     * @param length  length of the file in bytes.
     * @param content the GPX file content input stream. The caller is responsible for closing the input stream.
     * @return The Tracks that are associated with the user's account.
     */
    Tracks uploadGPXFile(String name, long length, InputStream content);

    /**
     * Delete a particular Track. Deletes the specified track from the account while following CRDT-merge.
     *
     * @param track the track to be removed from the account.
     * @return the resulting set of Tracks for the user's account.
     */
    Tracks deleteTrack(Track track);

    /**
     * Retrieve the chunk of track points for a track.
     *
     * @param trackId the id of the track.
     * @param cursor  identifier of the last chunk received. Use null or an empty string to get the first chunk.
     * @return the chunk of track points. If <code>points.getNextCursor()</code> is <code>null</code>, there is no next chunk.
     */
    PointsChunk getTrackPointsChunk(final UUID trackId, final String cursor);

    /**
     * Start listening for all chunks coming for the given tracks.
     *
     * @param ids      Set of pairs of track ID and cursor, see {@link #getTrackPointsChunk}.
     * @param callback listener callback to accept results.
     * @return a future representing the task.
     */
    ListenableFuture<?> getAllPointsForTracks(final Map<TrackState, String> ids, final TrackPointsChunkListener callback);

    /**
     * Start listening for all chunks coming for the given tracks.
     *
     * @param ids      Set of tracks, see {@link #getTrackPointsChunk}.
     * @param callback listener callback to accept results.
     * @return a future representing the task.
     */
    ListenableFuture<?> getAllPointsForTracks(Set<TrackState> ids, TrackPointsChunkListener callback);

    /**
     * Start listening for all chunks of the given track.
     *
     * @param trackId  identity of the track to get points for.
     * @param callback listener callback to accept results.
     * @return a future representing the task.
     */
    ListenableFuture<?> getAllPointsForTrack(final TrackState trackId, final TrackPointsChunkListener callback);

    /**
     * Start listening for all chunks of the given track.
     *
     * @param trackId  identity of the track to get points for.
     * @param cursor   client state cursor from which notifications will be sent (see {@link #getTrackPointsChunk}).
     * @param callback listener callback to accept results.
     * @return a future representing the task.
     */
    ListenableFuture<?> getAllPointsForTrack(final TrackState trackId, @Nullable final String cursor, final TrackPointsChunkListener callback);

    /**
     * Start listening for changes in the user feed on a dedicated thread.
     * <p/>
     * The given listener will be called on a dedicated thread for those changes. Returns a ListenableFuture. The monitoring can be stopped by
     * calling <code>cancel</code> on the future.
     *
     * @param listener instance of a {@link FeedListener}.
     * @return future representing the monitoring thread
     */
    ListenableFuture<?> monitorChangeFeed(final FeedListener listener);

    /**
     * Start listening for changes in the user feed on a dedicated thread.
     * <p/>
     * The given listener will be called on a dedicated thread for those changes. Returns a ListenableFuture. The monitoring can be stopped by
     * calling <code>cancel</code> on the future.
     *
     * @param listener                         instance of a {@link FeedListener}.
     * @param inactivityTimeoutForStreamingMillis timeout in milliseconds for closing all WebSocket connections if the client didn't receive any
     *                                         messages in this time interval.
     * @return future representing the monitoring thread
     */
    ListenableFuture<?> monitorChangeFeed(final FeedListener listener, final long inactivityTimeoutForStreamingMillis);

    /**
     * Returns the start and end points of the track that belongs to this {@link Track} entity.
     *
     * @param track the Track entity for which we are getting the start and end points.
     * @return a pair of TrackPoints indicating the track's start and end points.
     */
    ImmutablePair<TrackPoint, TrackPoint> getStartAndEndPointForTrack(final Track track);

    /**
     * Sends the current device coordinates to the server, based on this an estimated position for the device can be calculated by the server.
     *
     * @param coordinates the coordinates to be sent to the server.
     */
    void setCurrentDeviceCoordinates(Coordinates coordinates);

    /**
     * Deletes the coordinates of the current device from the server.
     */
    void deleteCurrentDeviceCoordinates();

    /**
     * Fetches the last known positions for all devices that are connected using the user's credentials.
     *
     * @return a set of coordinates and their precisions per device.
     */
    Set<DeviceCoordinates> getDevicesCoordinates();

    /**
     * Fetches all the URLs for downloading the POIFiles and stores them in the Map.
     *
     * @param poiFileSet the set of POIFile objects of which the URLs need to be fetched.
     * @return a Map with key The identifier of the POI file, and value the URLs on which the POI file can be downloaded.
     */
    Map<String, URL> getPOIDownloadUrls(final Set<POIFile> poiFileSet);

    /**
     * Adds a POI file to the POIs stored on the server.
     *
     * @param poiFile             the POI file that needs to be uploaded
     * @param inputStreamToUpload the containing the POI file's contents that needs to be uploaded.
     * @return POIFile which contains the added POIs, now stored on the server.
     */
    POIFile uploadPOIFile(final POIFile poiFile, InputStream inputStreamToUpload);

    /**
     * Gets the currently active route entity.
     *
     * @return an active route Entity.
     */
    ActiveRoute getActiveRoute();

    /**
     * Sets a new active route on the server.
     *
     * @param routeToSet an ActiveRoute entity that needs to be set on the server.
     * @return ActiveRoute entity returned from the server.
     */
    ActiveRoute setActiveRoute(final ActiveRoute routeToSet);

    /**
     * Give the calling user's profile information.
     *
     * @return the user's profile information.
     */
    String fetchProfile();

    /**
     * Fetches the compressed archive of the user's data stored at the server. Content structure of the archive is not parsed.
     */
    byte[] fetchProfileArchive();
}
