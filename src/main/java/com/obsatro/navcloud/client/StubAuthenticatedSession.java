/*
 * Acts as an authenticated session without contacting a server. Queries answer with fixed JSON
 * parsed through the client's shared Gson, and most other operations return null or do nothing.
 * Favorites are the one flow with behaviour: setFavorites reports to the StorageListener taken
 * from StorageListenerProvider, and monitorChangeFeed pushes getFavorites to the feed listener
 * once, 100 ms later, on the session's scheduler thread. Identity getters delegate to the OAuth
 * credentials, and save and delete write or clear the session record through the given
 * PersistenceHandler.
 */
package com.obsatro.navcloud.client;

import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.mydrive.StorageListenerProvider;
import com.obsatro.navcloud.client.domain.Coordinates;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.POIFile;
import com.obsatro.navcloud.client.domain.PointsChunk;
import com.obsatro.navcloud.client.domain.Track;
import com.obsatro.navcloud.client.domain.TrackPoint;
import com.obsatro.navcloud.client.domain.TrackState;

import java.io.Closeable;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StubAuthenticatedSession implements AuthenticatedSession,
		Closeable {

	/**
	 * Notified by setFavorites: the home and work callbacks fire only when the corresponding entry
	 * is present, and onReceived fires every time.
	 */
	public interface StorageListener {
		void onReceived(Favorites favorites);

		void onHomeReceived();

		void onWorkReceived();
	}

	private final StorageListener mStorageListener;

	private static final String TAG = "AuthenticatedSession";

	/**
	 * A single worker thread owned by this session, which runs the delayed favorites push from
	 * monitorChangeFeed.
	 */
	private final ScheduledExecutorService mScheduler = Executors
			.newScheduledThreadPool(1);

	private final OAuth mCredentials;
	private final String mLinkIdentifier;

	public StubAuthenticatedSession(final OAuth credentials,
			final String linkIdentifier) {
		Log.d(TAG, "Constructor");
		// Read once at construction, so a listener registered with the provider later is not seen
		// by this session; the value may be null.
		mStorageListener = StorageListenerProvider.INSTANCE.get();
		mCredentials = credentials;
		mLinkIdentifier = linkIdentifier;
	}

	@Override
	public ActiveRoute getActiveRoute() {
		Log.d(TAG, "Get active route");
		// Each call parses the fixed active-route JSON again, so every caller gets a new
		// ActiveRoute instance.
		return NavCloudClient.getGson().fromJson(getActiveRouteInJson(),
				ActiveRoute.class);
	}

	@Override
	public ActiveRoute setActiveRoute(final ActiveRoute activeRoute) {
		Log.d(TAG, "Set active Route");
		return null;
	}

	@Override
	public Favorites getFavorites() {
		Log.d(TAG, "Get favourites");

		// Always returns an empty favorites list built from the fixed JSON in
		// createEmptyFavorites, whatever was passed to setFavorites before.
		return FavoritesCreator.favorites(createEmptyFavorites());
	}

	@Override
	public Favorites setFavorites(final Favorites favorites) {
		Log.d(TAG, "Set favourites");

		// Without a listener the call only returns the merge result; favorites must not be null,
		// because its getters are called here.
		if (mStorageListener != null) {
			if (favorites.getHome() != null) {
				mStorageListener.onHomeReceived();
			}

			if (favorites.getWork() != null) {
				mStorageListener.onWorkReceived();
			}

			mStorageListener.onReceived(favorites);
		}

		return favorites.merge(favorites);
	}

	@Override
	public POIFile uploadPOIFile(final POIFile file, final InputStream inStream) {
		return null;
	}

	@Override
	public Tracks uploadGPXFile(final String fileName,
			final long estimatedLengthInBytes, final InputStream inputStream) {
		return null;
	}

	@Override
	public POIs getPOIs() {
		// Always yields a POIs object with an empty list, parsed fresh from getPoisInJson.
		final POIs pois = NavCloudClient.getGson().fromJson(getPoisInJson(),
				POIs.class);
		return pois;
	}

	@Override
	public List<POIRemovalResult> deletePOIFiles(final String... poiFileIds) {
		return null;
	}

	@Override
	public Map<String, URL> getPOIDownloadUrls(
			Set<POIFile> requestedPoiCategories) {
		return null;
	}

	@Override
	public ListenableFuture<?> monitorChangeFeed(final FeedListener feedListener) {
		// Delegates with a timeout of 0; the overload ignores the timeout value anyway.
		return monitorChangeFeed(feedListener, 0);
	}

	@Override
	public ListenableFuture<?> monitorChangeFeed(
			final FeedListener feedListener, final long timeoutInSeconds) {
		final Runnable setFavouriteTask = new Runnable() {

			@Override
			public void run() {
				feedListener.onFavoritesChanged(StubAuthenticatedSession.this,
						getFavorites());
			}

		};

		// The listener is called on the scheduler thread, not the caller's, and receives whatever
		// getFavorites returns at that moment, which is the empty list.
		mScheduler.schedule(setFavouriteTask, 100, TimeUnit.MILLISECONDS);
		// The returned future is not kept anywhere and nothing here completes it, so it never
		// finishes unless the caller cancels it; cancelling it does not stop the scheduled push.
		final SettableFuture<String> future = SettableFuture.create();

		return future;
	}

	@Override
	public byte[] fetchProfileArchive() {
		return new byte[0];
	}

	@Override
	public String fetchProfile() {
		// A fixed string is returned instead of real profile data.
		return "profileId";
	}

	@Override
	public String getPrincipalIdentifier() {
		// Credentials must not be null. The constructor does not check them, so a null first fails
		// here with a NullPointerException.
		return mCredentials.getPrincipalIdentifier();
	}

	@Override
	public String getProviderIdentifier() {
		return mCredentials.getProviderIdentifier();
	}

	@Override
	public String getUserIdentifier() {
		return mCredentials.getUserIdentifier();
	}

	@Override
	public String getUsername() {
		return mCredentials.getUsername();
	}

	@Override
	public OAuth getCredentials() {
		return mCredentials;
	}

	@Override
	public String getDeviceId() {
		return null;
	}

	@Override
	public void forgetMe() {
	}

	@Override
	public void save(final PersistenceHandler persistenceHandler,
			final String restoreUrl) {
		// The persistence handler is written into the log message through its toString.
		Log.d(TAG, "Save session " + restoreUrl + " persistence handler "
				+ persistenceHandler);

		final JSONObject json = new JSONObject();

		try {
			// Only the token's identifier and refresh token are kept, nested as an object under
			// "token" inside "credentials".
			final JSONObject token = new JSONObject();
			token.put("identifier", mCredentials.getToken().getIdentifier());
			token.put("refresh_token", mCredentials.getToken()
					.getRefreshToken());

			final JSONObject credentials = new JSONObject();
			credentials.put("principal_identifier", getPrincipalIdentifier());
			credentials.put("provider_identifier", getProviderIdentifier());
			credentials.put("token", token);
			credentials.put("user_identifier", getUserIdentifier());
			credentials.put("username", getUsername());
			credentials.put("encryption_key", "AES:<ENCRYPTION_KEY>");
			credentials.put("link_identifier", mLinkIdentifier);
			credentials.put("mac_key", "HmacSHA256:<MAC_KEY>");
			// Set from the clock at each call, so two saves of the same session produce different
			// records.
			credentials.put("session_creation_time", new Date().toString());
			credentials.put("session_id",
					"ac85b339-e5d9-483c-8bc4-18eb287006c3");
			credentials.put("streaming_u_r_l",
					"https://streaming.service.example/api");

			json.put("credentials", credentials);
		} catch (final JSONException e) {
			throw new RuntimeException(e.getMessage());
		}

		// The record is stored under the pair (user identifier, restore URL) as the full
		// {"credentials": {...}} JSON text.
		persistenceHandler.persistKeyValuePair(mCredentials.getUserIdentifier(),
				restoreUrl, json.toString());
	}

	@Override
	public void delete(final PersistenceHandler persistenceHandler,
			final String restoreUrl) {
		Log.d(TAG, "Delete session " + restoreUrl);
		// Writing null for the same key pair that save uses is how the record is cleared.
		persistenceHandler.persistKeyValuePair(getUserIdentifier(), restoreUrl,
				null);
	}

	@Override
	public Favorites deleteFavorite(final Favorite favorite) {
		return null;
	}

	@Override
	public Favorites updateFavorite(final Favorite favorite) {
		return null;
	}

	@Override
	public Favorites addFavorite(final Favorite favorite) {
		return null;
	}

	@Override
	public Favorites updateHome(final Favorite home) {
		return null;
	}

	@Override
	public Favorites deleteHome() {
		return null;
	}

	@Override
	public Favorites updateWork(final Favorite work) {
		return null;
	}

	@Override
	public Favorites deleteWork() {
		return null;
	}

	@Override
	public Tracks getTracks() {
		return null;
	}

	@Override
	public Tracks renameTrack(final UUID uuid, final String name) {
		return null;
	}

	@Override
	public Tracks renameTracks(final Map<UUID, String> uuidToName) {
		return null;
	}

	@Override
	public Tracks deleteTrack(final Track track) {
		return null;
	}

	@Override
	public PointsChunk getTrackPointsChunk(final UUID uuid, final String hash) {
		return null;
	}

	@Override
	public ListenableFuture<?> getAllPointsForTrack(
			final TrackState trackState, final String updateTag,
			final TrackPointsChunkListener trackPointsChunkListener) {
		return null;
	}

	@Override
	public ListenableFuture<?> getAllPointsForTrack(
			final TrackState trackState,
			final TrackPointsChunkListener trackPointsChunkListener) {
		return null;
	}

	@Override
	public ListenableFuture<?> getAllPointsForTracks(
			final Map<TrackState, String> trackStatesToUpdateTags,
			final TrackPointsChunkListener trackPointsChunkListener) {
		return null;
	}

	@Override
	public ListenableFuture<?> getAllPointsForTracks(
			final Set<TrackState> trackStates,
			final TrackPointsChunkListener trackPointsChunkListener) {
		return null;
	}

	@Override
	public ImmutablePair<TrackPoint, TrackPoint> getStartAndEndPointForTrack(
			final Track track) {
		return null;
	}

	@Override
	public void setCurrentDeviceCoordinates(final Coordinates coordinates) {
	}

	@Override
	public Set<DeviceCoordinates> getDevicesCoordinates() {
		return null;
	}

	@Override
	public void deleteCurrentDeviceCoordinates() {
	}

	@Override
	public void close() {
	}

	/**
	 * Fixed JSON whose "_type" tells the Gson adapter which entity it is; a new JsonObject is
	 * built on each call.
	 */
	private JsonObject getActiveRouteInJson() {
		return (JsonObject) new JsonParser()
				.parse("{"
						+ "\"_timestamp\":\"1970-01-01T00:00:00.000Z\", "
						+ "\"_tag\":\"a85hYGBgzmDKBVIceR/3ng+13vM7gymRMY+VQXoh53k+qNSqI299Q60vLgZKMQGlYtOE4FKvPCZeDbXeywTVtfSp5Hm+LAA=\", "
						+ "\"_type\": \"active_route\"" + "}");
	}

	/**
	 * Same layout as the active-route JSON, plus an empty "pois" array.
	 */
	private JsonObject getPoisInJson() {
		return (JsonObject) new JsonParser()
				.parse("{" + "\"pois\":[]," + "\"_timestamp\":"
						+ "\"1970-01-01T00:00:00.000Z\","
						+ "\"_tag\":\"a85hYGBgzGDKBVIcJgsq3oVaXzyQwZTImMfKwL2Q8zxfFgA=\","
						+ "\"_type\":\"pois\"" + "}");
	}

	/**
	 * Built with JsonObject calls instead of parsing, and used as the source for every
	 * getFavorites result.
	 */
	private JsonObject createEmptyFavorites() {
		final JsonObject json = new JsonObject();
		json.add("favorites", new JsonArray());
		json.addProperty("_timestamp", "2015-07-14T07:55:43.271Z");
		json.addProperty(
				"_tag",
				"a85hYGBgzmDKBVIcJgsq3oXmNG3IYEpkymNlWL2Q8zwfVCrv497zQKlsoBQzUMrLRhIu9cpj4tXQnMZcqC4mW6BUFgA=");
		json.addProperty("_type", "favorites");

		return json;
	}

}
