/*
 * Keeps an authenticated user session against a NavCloud server: each call builds a RestCall,
 * sends it through a single RestClient built from the client's context, server URL, config flag
 * and authentication handler, and most replies are mapped to domain classes by a shared
 * ResponseParser. An immutable SessionState holds the credentials, link and session identifiers,
 * streaming URL, optional device info and keys. Single favorite and track edits are delegated to
 * resolver objects that hold this session, while whole-list writes merge the server's returned
 * conflicts into the caller's list. Two streaming paths, the change feed and the batched
 * track-points download, pass each JSON object to a callback and report the end through futures
 * whose listeners run on the thread that completes the feed. Device-coordinate calls aimed at the
 * current-device alias need registered device info.
 */
package com.obsatro.navcloud.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.obsatro.navcloud.client.RestClient.HttpMethod;
import com.obsatro.navcloud.client.StreamResponseHandler.StreamCallback;
import com.obsatro.navcloud.client.domain.Coordinates;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.POIFile;
import com.obsatro.navcloud.client.domain.PointsChunk;
import com.obsatro.navcloud.client.domain.PointsChunkMeta;
import com.obsatro.navcloud.client.domain.Track;
import com.obsatro.navcloud.client.domain.TrackPoint;
import com.obsatro.navcloud.client.domain.TrackState;
import com.obsatro.navcloud.client.security.AuthenticationHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session with NavCloud instance for a particular user. Provides authenticated access to the
 * NavCloud instance.
 */
@ParametersAreNonnullByDefault
public class NavCloudSession implements AuthenticatedSession {

    /**
     * Immutable snapshot of what identifies this session; credentials, link identifier and session
     * id are null-checked, the streaming URL is stored without a check, and device info and both
     * keys may be null.
     */
    @ParametersAreNonnullByDefault
    static class SessionState {

        private final URL streamingURL;

        private final OAuth credentials;

        private final String linkIdentifier;

        private final String sessionId;
        
        /**
         * Null means no device was registered for the session: getDeviceId then returns null, and
         * the current-device coordinate calls throw.
         */
        @Nullable
        private final DeviceInfo deviceInfo;
      
        @Nullable
        private final SecretKey macKey;
        
        @Nullable
        private final SecretKey encryptionKey;
        
        private final Date sessionCreationTime;
        
        SessionState(OAuth credentials, String linkIdentifier, URL streamingURL, 
                String sessionId, @Nullable DeviceInfo deviceInfo, 
                @Nullable SecretKey macKey, @Nullable SecretKey encryptionKey) {
            this.streamingURL = streamingURL;
            this.credentials = Preconditions.checkNotNull(credentials);
            this.linkIdentifier = Preconditions.checkNotNull(linkIdentifier);
            this.sessionId = Preconditions.checkNotNull(sessionId);
            this.deviceInfo = deviceInfo;
            this.macKey = macKey;
            this.encryptionKey = encryptionKey;
            // Taken from the local clock when the state is built, not from the server.
            this.sessionCreationTime = new Date();
        }

        public OAuth getCredentials() {
            return credentials;
        }

        public String getLinkIdentifier() {
            return linkIdentifier;
        }

        public URL getStreamingURL() {
            return streamingURL;
        }

        public String getSessionId() {
            return sessionId;
        }
        
        public Date getSessionCreationTime() {
			return sessionCreationTime;
		}
        
        @Nullable
        public SecretKey getMacKey() {
        	return macKey;
        }
        
        @Nullable
        public SecretKey getEncryptionKey() {
        	return encryptionKey;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(NavCloudSession.class);

    /**
     * Divisor applied to the inactivity timeout to get the heartbeat interval requested from the
     * server; a 60000 ms timeout gives 60000 / 2.1 = 28571 ms, so two heartbeats (57142 ms) fit
     * inside one timeout window.
     */
    private static final float DEFAULT_STREAMING_HEARTBEAT_FACTOR = 2.1f;

    /**
     * Shared by every call that maps a reply to a class or generic type, using the client's Gson
     * configuration.
     */
    private final ResponseParser responseParser = new ResponseParser(NavCloudClient.getGson());

    private final NavCloudClient client;

    private final SessionState sessionState;

    protected final RestClient restClient;
    
    /**
     * Copied once from the authentication handler when the session is built; it does not follow
     * later changes of the handler.
     */
    private final boolean secure;
    
    private final FavoritesUpdateResolver favoritesUpdateResolver;
    
    private final TracksUpdateResolver tracksUpdateResolver;
    
    /**
     * Path segment that addresses the device owning this session instead of a concrete device id;
     * the coordinate calls check it by string equality.
     */
    private static final String currentDeviceId = "_current";

    NavCloudSession(NavCloudClient client, SessionState sessionState,
            AuthenticationHandler authenticationHandler) {
        this.client = Preconditions.checkNotNull(client);
        this.sessionState = Preconditions.checkNotNull(sessionState);
        this.restClient = new RestClient(client.getContext(), client.getServerUrl(),
                client.getConfig().getUseApacheClient(), authenticationHandler);
        this.secure = authenticationHandler.isSecure();
        // Both resolvers keep a reference to this session and to the client.
        this.favoritesUpdateResolver = new FavoritesUpdateResolver(this, client);
        this.tracksUpdateResolver = new TracksUpdateResolver(this, client);
    }

    @Override
	public OAuth getCredentials() {
    	return sessionState.getCredentials();
    }
    
	@Override
	public String getProviderIdentifier() {
		return this.getSessionState().getCredentials().getProviderIdentifier();
	}

	@Override
	public String getPrincipalIdentifier() {
		return this.getSessionState().getCredentials().getPrincipalIdentifier();
	}

	@Override
	public String getUserIdentifier() {
		return this.getSessionState().getCredentials().getUserIdentifier();
	}
	
	@Override
	public String getUsername() {
		return this.getSessionState().getCredentials().getUsername();
	}
	
    @Override
	public String getDeviceId () {
		// Yields null when the session was created without device info.
		return sessionState.deviceInfo != null ? sessionState.deviceInfo.getId() : null;
	}

	@Override
	public void forgetMe() {
		// POST with an empty body; only a 401 status is checked here and turned into an
		// authorization exception.
		ServerResponse response = restClient.makeRestCall(RestCall.to(RestResource.FORGET_ME)
				.withMethod(HttpMethod.POST)
				.withBody(""));
		if (response.getResponseCode() == 401) {
			throw new NavCloudAuthorizationException("Unauthorized request");
		}
	}
	
    @Override
    public ListenableFuture<?> monitorChangeFeed(final FeedListener listener) {
        // Falls through the overloads to the package-private variant with the default timeout and
        // the 2.1 heartbeat factor.
        return monitorChangeFeed(listener, DEFAULT_STREAMING_INACTIVITY_TIMEOUT_MILLIS);
    }

    @Override
    public ListenableFuture<?> monitorChangeFeed(final FeedListener listener,
            final long readTimeoutMilliseconds) {
        return monitorChangeFeed(listener, readTimeoutMilliseconds, DEFAULT_STREAMING_HEARTBEAT_FACTOR);
    }

    @Override
    public ActiveRoute getActiveRoute() {
    	// The route read from the server is marked non-local before it is returned.
    	return restClient.makeRestCall(RestCall.to(RestResource.ACTIVE_ROUTE),responseParser,ActiveRoute.class).makeNonLocal();
    }

    @Override
    public ActiveRoute setActiveRoute(ActiveRoute activeRoute) {
		// The outgoing route's timestamp is adjusted with the server timestamp fetched from the
		// client, so the PUT carries the corrected copy, not the caller's object.
		ActiveRoute correctedActiveRoute = activeRoute.correctTimestamp(client.retrieveServerTimestamp());
		
		LOGGER.debug("Flow: Correction happened before sending to the server, before: {}, after: {}", activeRoute, correctedActiveRoute);
		
		try {
			ActiveRoute resultActiveRoute = restClient.makeRestCall(
					RestCall.to(RestResource.ACTIVE_ROUTE).withMethod(HttpMethod.PUT).withBody(correctedActiveRoute),
					responseParser, ActiveRoute.class);

			// If the route data in the reply differs from what was sent, the result is marked
			// non-local; if it matches, the reply is returned as parsed.
			if (!correctedActiveRoute.getRouteData().equals(resultActiveRoute.getRouteData())) {
				resultActiveRoute = resultActiveRoute.makeNonLocal();
			}
			return resultActiveRoute;
		} catch (NavCloudCommunicationException e) {
			// A waypoint-limit error becomes MaximumWaypointsExceededException; the limit is read
			// from the message, so "Waypoint limit of 25 exceeded" yields 25, and a message
			// without that text keeps the raw message instead. Other communication errors are
			// rethrown unchanged.
			if (e.getErrorCode() == ServerErrorCode.WaypointsLimitExceeded.getServerCode()) {
				Pattern pattern = Pattern.compile("Waypoint limit of (\\d+) exceeded");
			    Matcher m = pattern.matcher(e.getMessage());

				if (m.find()) {
					int maxWaypoints = Integer.parseInt(m.group(1));
					throw new MaximumWaypointsExceededException(maxWaypoints, e.getErrorCode(),
							e.getHttpResponseCode());
				} else {
					LOGGER.warn("Could not parse the maximum amount of waypoints");

					throw new MaximumWaypointsExceededException(e.getMessage(), e.getErrorCode(), e.getHttpResponseCode());
				}
			} else {
				throw e;
			}
		}
    }

    @Override
    public Favorites getFavorites() {
    	// The list read from the server is marked non-local before it is returned.
    	return restClient.makeRestCall(RestCall.to(RestResource.FAVORITES),responseParser,Favorites.class).makeNonLocal();
    }
    
    @Override
    public Favorites setFavorites(Favorites favorites) {
		// The whole list is POSTed; the reply holds the favorites the server reports as
		// conflicting, which are marked non-local and merged into the caller's list, and that
		// merged list is returned, not the raw reply.
		Favorites conflictedFavorites = restClient.makeRestCall(
				RestCall.to(RestResource.FAVORITES).withMethod(HttpMethod.POST).withBody(favorites), responseParser,
				Favorites.class).makeNonLocal();
    	
        return favorites.merge(conflictedFavorites);
    }
    
    @Override
    public Favorites addFavorite(Favorite favorite) {
    	// Adding and updating share one resolver method, so an add of an existing favorite takes
    	// the same path as an update.
    	return favoritesUpdateResolver.updateFavorite(favorite);
    }

    @Override
    public Favorites updateFavorite(Favorite favorite) {
    	return favoritesUpdateResolver.updateFavorite(favorite);
    }

    @Override
    public Favorites deleteFavorite(Favorite favorite) {
    	return favoritesUpdateResolver.deleteFavorite(favorite);
    }

    @Override
    public Favorites updateHome(Favorite favorite) {
    	return favoritesUpdateResolver.updateHome(favorite);
    }

    @Override
    public Favorites deleteHome() {
    	return favoritesUpdateResolver.deleteHome();
    }

    @Override
    public Favorites updateWork(Favorite favorite) {
    	return favoritesUpdateResolver.updateWork(favorite);
    }
    
    @Override
    public Favorites deleteWork() {
    	return favoritesUpdateResolver.deleteWork();
    }
    
    @Override
    public POIFile uploadPOIFile(final POIFile poiFile, final InputStream input) {
        // Sent with PUT and content type application/ov2; the declared size comes from the
        // POIFile, not from the stream.
        return uploadFile(poiFile.getName(), "ov2", poiFile.getSize(), input, RestResource.POI, HttpMethod.PUT, POIFile.class);
    }
    
    @Override
    public Tracks uploadGPXFile(String name, long size, InputStream input) {
        // Sent with POST and content type application/gpx; the server's reply is parsed as the
        // resulting track list.
        return uploadFile(name, "gpx", size, input, RestResource.GPX_UPLOAD, HttpMethod.POST, Tracks.class);
    }
    
    @Override
    public POIs getPOIs() {
        return restClient.makeRestCall(RestCall.to(RestResource.POI), responseParser, POIs.class);
    }
    
    @Override
    public List<POIRemovalResult> deletePOIFiles(String ... ids) {
    	// The anonymous TypeToken subclass keeps the generic element type so the parser can build
    	// a list of POIRemovalResult; the ids go out as a JSON array.
    	Type resultListType = new TypeToken<List<POIRemovalResult>>() {}.getType();
        return restClient.makeRestCall(RestCall.to(RestResource.POI_REMOVE).withMethod(HttpMethod.POST).withBody(ids), responseParser, resultListType);
    }
    
    @Override
    public Map<String, URL> getPOIDownloadUrls(Set<POIFile> pois) {
    	// Ids are gathered into a set, so POI files sharing an id are requested once.
    	Set<String> poiIds = new HashSet<String>();
    	for (POIFile file : pois) {
    		poiIds.add(file.getId());
    	}
    	// The reply is parsed as a map from string to URL.
    	Type stringStringMap = new TypeToken<Map<String, URL>>() {}.getType();
        return restClient.makeRestCall(RestCall.to(RestResource.POI_DOWNLOAD_URLS).withMethod(HttpMethod.POST).withBody(poiIds), responseParser, stringStringMap);
    }
    
    @Override
    public Tracks getTracks() {
        return restClient.makeRestCall(RestCall.to(RestResource.TRACKS), responseParser, Tracks.class);
    }
    
    Tracks setTracks(Tracks tracks) {
		// Same pattern as setFavorites: POST the whole list, mark the returned conflicts non-local
		// and merge them into the caller's tracks.
		Tracks conflictedTracks = restClient.makeRestCall(
				RestCall.to(RestResource.TRACKS).withMethod(HttpMethod.POST).withBody(tracks), responseParser,
				Tracks.class).makeNonLocal();
        return tracks.merge(conflictedTracks);
    }
    
	@Override
	public Tracks renameTrack(UUID trackId, String newName) {
		// A single rename is wrapped in a one-entry map so both rename methods share the
		// resolver's batch path.
		Map<UUID, String> map = Maps.newHashMap();
		map.put(trackId, newName);
		return tracksUpdateResolver.renameTracks(map);
	}
	
	@Override
	public Tracks renameTracks(Map<UUID, String> trackIdsAndNames) {
		return tracksUpdateResolver.renameTracks(trackIdsAndNames);
	}

    @Override
    public Tracks deleteTrack(Track track) {
    	return tracksUpdateResolver.deleteTrack(track);
    }

    @Override
    public byte[] fetchProfileArchive() {
    	// Returns the profile JSON packed in a zip holding one entry, profile.json.
    	return fetchProfileBytes(true);
    }

	@Override
	public String fetchProfile() {
		try {
			// The unzipped bytes are decoded as UTF-8, matching the writer charset in
			// fetchProfileBytes; Java platforms always support UTF-8, so the catch only logs and
			// wraps.
			return new String(fetchProfileBytes(false), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("UTF-8 encoding not supported on this platform.", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void save(PersistenceHandler persistenceHandler, String id) {
		client.saveSession(this, persistenceHandler, id);
	}
	
	/**
	 * Deletes the session from the persistence storage.
	 * 
	 * @param persistenceHandler persistence handler defining the persistence storage
	 * @param id the id used in the persisted storage
	 */
	@Override
	public void delete(PersistenceHandler persistenceHandler, String id) {
		// Deletion is keyed by the user identifier from the credentials together with the given
		// id.
		client.deleteSession(getUserIdentifier(), persistenceHandler, id);
	}

	@Override
    public PointsChunk getTrackPointsChunk(UUID trackId, String hash){
		// The chunk URL is built from the server URL, the track id and the chunk hash, so each
		// chunk costs one GET.
		return restClient.makeRestCall(RestCall.to(
				RestResource.TRACK_POINTS.getResourceUrl(client.getServerUrl(), trackId.toString(), hash))
				.withMethod(HttpMethod.GET), responseParser, PointsChunk.class);
    }

	/**
	 * Builds the batch request body mapping track id strings to the hash to start from. Removed
	 * tracks are skipped, and a track whose getNextHash returns null is left out; for one removed
	 * track and one live track whose next hash is h2, the result is {liveId: h2}.
	 */
	Map<String, String> getTrackPointsBatchParams(Map<TrackState, String> tracksWithHashes) {
		Map<String, String> params = Maps.newHashMap();
		for (Entry<TrackState, String> entry : tracksWithHashes.entrySet()) {
			Track track = entry.getKey().getValue();
			String lastSeenHash = entry.getValue();
			
			if (!entry.getKey().isRemoved()) {
				String startingHash = track.getNextHash(lastSeenHash);
				if (startingHash != null) {
					params.put(track.getId().toString(), startingHash);
				}
			}
		}
		return params;
	}

    @Override
    public ListenableFuture<?> getAllPointsForTrack(TrackState trackState, @Nullable String lastSeenHash, final TrackPointsChunkListener listener) {    	
        Preconditions.checkNotNull(trackState);
        Preconditions.checkNotNull(listener);
        Map<TrackState, String> tracksWithHashes = Maps.newHashMap();
        // A null lastSeenHash is stored as the map value and passed unchanged to getNextHash.
        tracksWithHashes.put(trackState, lastSeenHash);
        return getAllPointsForTracks(tracksWithHashes, listener);
    }

    @Override
    public ListenableFuture<?> getAllPointsForTrack(TrackState trackState, final TrackPointsChunkListener listener) {    	
    	return getAllPointsForTrack(trackState, null, listener);
    }
    
    @Override
	public ListenableFuture<?> getAllPointsForTracks(Map<TrackState, String> tracksWithHashes, final TrackPointsChunkListener listener) {
		Preconditions.checkNotNull(tracksWithHashes);
		Preconditions.checkNotNull(listener);
		
		Map<String, String> params = getTrackPointsBatchParams(tracksWithHashes);

		final SettableFuture<Void> resultFuture = SettableFuture.create();

		// When no track needs points, the listener is told it is finished at once and the future
		// completes without any request.
		if (params.isEmpty()) {
			listener.onFinished(NavCloudSession.this);
			resultFuture.set(null);
		} else {
			final Gson gson = restClient.getGson();

			// Counts heartbeats on the stream; the batch counts as complete only once the required
			// number (two) has arrived.
			final AtomicInteger delimiterReceived = new AtomicInteger(0);

			StreamCallback callback = new StreamCallback() {
				@Override
				public void onHeartBeat(Future<?> currentFuture) {

					// The equality test matches only one increment, so onFinished fires once, on
					// the second heartbeat, and later heartbeats do not repeat it.
					if (delimiterReceived.incrementAndGet() == NavCloudSession.this
							.getMaxReceivedDelimiterToFinish()) {
						LOGGER.debug("Track points batch heartbeat received. This means there is no more data and we can close the connection.");
						listener.onFinished(NavCloudSession.this);
					}
				}

				@Override
				public void onJsonObject(JsonObject jsonObject) {
					LOGGER.debug("Chunk received: {}", jsonObject);
					// Each streamed object carries one track id and one chunk of its points.
					SingleTrackPointsChunk chunk = gson.fromJson(jsonObject, SingleTrackPointsChunk.class);
					listener.onNewChunk(chunk.getTrackId(), chunk.getPoints());
				}
			};

			// POST of the id-to-hash map, with the default inactivity timeout as read timeout.
			final ListenableFuture<?> feedFuture = restClient
					.makeRestCall(RestCall.to(RestResource.TRACKS_POINTS_BATCH).withMethod(HttpMethod.POST)
							.withBody(params).withReadTimeout(DEFAULT_STREAMING_INACTIVITY_TIMEOUT_MILLIS), callback);

			// With directExecutor the listener runs on the thread that completes the feed, or at
			// once if it is already done.
			feedFuture.addListener(new Runnable() {
				@Override
				public void run() {
					try {
						// get rethrows a feed failure as ExecutionException and a cancelled feed
						// as CancellationException.
						feedFuture.get();

						// A stream that ended before two heartbeats is treated like a
						// cancellation: the result fails with the incomplete-download exception
						// and the listener gets onFeedCancelled rather than onFinished.
						if (delimiterReceived.get() < NavCloudSession.this.getMaxReceivedDelimiterToFinish()) {
							throw new CancellationException();
						}

						resultFuture.set(null);
					} catch (CancellationException e) {
						resultFuture
								.setException(new NavCloudIncompleteTrackPointsDownloadedException("Points are not received completely!"));
					    listener.onFeedCancelled(NavCloudSession.this);
					} catch (ExecutionException exec) {
						// The cause is unwrapped so callers of the result future see the original
						// error.
						resultFuture.setException(exec.getCause());
					} catch (Exception ex) {
						resultFuture.setException(ex);
					}
				}
			}, MoreExecutors.directExecutor());
		}
		return resultFuture;
	}

    @Override
	public ListenableFuture<?> getAllPointsForTracks(Set<TrackState> tracks,
			final TrackPointsChunkListener listener) {
		Preconditions.checkNotNull(tracks);
		Preconditions.checkNotNull(listener);
		Map<TrackState, String> tracksWithHashes = Maps.newHashMap();
		
		for(TrackState trackState : tracks) {
			// Every track starts with a null last-seen hash, so getNextHash(null) picks each
			// starting chunk.
			tracksWithHashes.put(trackState, null);
		}
		
		return getAllPointsForTracks(tracksWithHashes, listener);
	}

	@Override
	public ImmutablePair<TrackPoint, TrackPoint> getStartAndEndPointForTrack(Track track) {
		// At most two chunk requests are made, for the first and last chunk in the track's chunk
		// list; a one-chunk track is fetched once, and an empty list returns a pair of nulls
		// without any request.
		List<PointsChunkMeta> chunks = track.getChunks();

		ImmutablePair<TrackPoint, TrackPoint> returnValue;
		if (!chunks.isEmpty()) {
			PointsChunk firstChunk = getTrackPointsChunk(track.getId(), chunks.get(0).getHash());
			PointsChunk lastChunk;

			if (chunks.size() == 1) {
				lastChunk = firstChunk;
			} else {
				lastChunk = getTrackPointsChunk(track.getId(),
						chunks.get(chunks.size() - 1).getHash());
			}
			// The pair is the first point of the first chunk and the last point of the last chunk.
			returnValue = ImmutablePair.of(firstChunk.getPoints().get(0), lastChunk.getPoints().get(lastChunk.getPoints().size() - 1));
		} else {
			returnValue = ImmutablePair.of(null, null);
		}
		
		return returnValue;
	}
	
    
    public String getLinkIdentifier() {
        return getSessionState().getLinkIdentifier();
    }

    public boolean isSecure() {
		return secure;
	}

	/**
	 * Package-private so the client can read the state when saving the session.
	 */
	SessionState getSessionState() {
        return sessionState;
    }


    ListenableFuture<?> monitorChangeFeed(final FeedListener listener,
            final long inactivityTimeout, float heartBeatScale) {

        // The URL carries a heartbeat interval derived from the timeout and factor.
        final URL url = getMonitorFeedURL(inactivityTimeout, heartBeatScale);
        final Gson gson = restClient.getGson();

        StreamCallback callback = new StreamCallback() {
            
            @Override
            public void onHeartBeat(Future<?> currentFuture) {
                LOGGER.debug("Monitoring heartbeat received.");
            }

            @Override
            public void onJsonObject(JsonObject jsonObject) {
                LOGGER.debug("Monitored update received: {}", jsonObject);

                // The _type field selects the domain class; unknown types are logged and ignored,
                // so the feed keeps running when the server sends other kinds of update.
                String objectType = jsonObject.get("_type").getAsString();

                if (objectType.equals("active_route")) {
                    // Route, favorites and tracks from the feed are marked non-local; POIs are
                    // passed on as parsed.
                    ActiveRoute activeRoute = gson.fromJson(jsonObject, ActiveRoute.class).makeNonLocal();
                    // Only the PII-safe form of each update reaches the info log.
                    LOGGER.info("Active route update: {}", activeRoute.toPiiSafeStringBuilder());
                    listener.onActiveRouteChanged(NavCloudSession.this, activeRoute);
                } else if (objectType.equals("favorites")) {
                    Favorites favorites = gson.fromJson(jsonObject, Favorites.class).makeNonLocal();
                    LOGGER.info("Favorites update: {}", favorites.toPiiSafeStringBuilder());
                    listener.onFavoritesChanged(NavCloudSession.this, favorites);
                } else if (objectType.equals("tracks")) {
                    Tracks tracks = gson.fromJson(jsonObject, Tracks.class).makeNonLocal();
                    LOGGER.info("Tracks update: {}", tracks.toPiiSafeStringBuilder());
                    listener.onTracksChanged(NavCloudSession.this, tracks);
                } else if (objectType.equals("pois")) {
                    POIs pois = gson.fromJson(jsonObject, POIs.class);
                    LOGGER.info("POIs update: {}", pois.toPiiSafeStringBuilder());
                    listener.onPOIsChanged(NavCloudSession.this, pois);
                } else {
                    LOGGER.debug("Ignoring unknown update: {}", jsonObject);
                }
            }
        };

        final ListenableFuture<?> feedFuture = restClient.makeRestCall(
                RestCall.to(url).withReadTimeout(inactivityTimeout), callback);
        // Only cancellation triggers onFeedCancelled here; a feed that fails or ends normally
        // notifies the listener of nothing, so callers must inspect the returned future.
        feedFuture.addListener(new Runnable() {
            @Override
            public void run() {
                if (feedFuture.isCancelled()) {
                    listener.onFeedCancelled(NavCloudSession.this);
                }
            }
        }, MoreExecutors.directExecutor());

        return feedFuture;
    }

	/**
	 * Package-private method for testing, clients must consider this method as private
	 * and shouldn't use it.
	 * 
	 * @return how many heart beats need to be received until we consider to that the track's point is fully downloaded
	 */
	@VisibleForTesting
	int getMaxReceivedDelimiterToFinish() {
		// Package-private so a subclass can change how many heartbeats end a batch download.
		return MAX_RECEIVED_DELIMITER_TO_FINISH;
	}
    
	/**
	 * Two heartbeats mark a batch track-points download as complete; see getAllPointsForTracks.
	 */
	private static final int MAX_RECEIVED_DELIMITER_TO_FINISH = 2;

    private URL getMonitorFeedURL(long timeoutMillis, float heartBeatFactor) {

        // The cast truncates toward zero, so 10000 ms with factor 2.1 gives 4761 ms; the check
        // rejects the negative intervals that a negative timeout or factor produces.
        long heartbeatInterval = (long) (timeoutMillis / heartBeatFactor);
        Preconditions.checkArgument(0 <= heartbeatInterval, "Heartbeat interval must be positive.");

        // Built from the session's streaming URL rather than the client's server URL.
        URL url = RestResource.STREAMING.getResourceUrl(sessionState.getStreamingURL());
        try {
            // A malformed result is reported as IllegalStateException carrying the interval used.
            return new URL(url.toExternalForm() + "?heartbeat=" + heartbeatInterval);
        } catch (MalformedURLException e) {
            String message = String.format("Unable to build streaming URL with heartbeat interval %d",
                    heartbeatInterval);
            throw new IllegalStateException(message, e);
        }
    }
    
    private byte[] fetchProfileBytes(boolean zipped) {
    	 // A 401 reply is rejected before any bytes are written.
    	 ServerResponse response = restClient.makeRestCall(RestCall.to(RestResource.USER_PROFILE_DATA));
         
         if (response.getResponseCode() == 401) {
             throw new NavCloudAuthorizationException("Unauthorized request");
         }
         
         try {
             // Closer closes registered streams in reverse order (JsonWriter, writer, zip stream,
             // byte stream), so buffered text and the zip entry and trailer reach the byte array
             // before it is read.
             Closer closer = Closer.create();
             
             ByteArrayOutputStream bos;
             try {
                 bos = closer.register(new ByteArrayOutputStream());
                 OutputStream encodingOutputStream = bos;
                 
                 // When zipped, the JSON passes through a ZipOutputStream with the single entry
                 // profile.json; otherwise it is written to the byte array as plain UTF-8.
                 if (zipped) {
	                 ZipOutputStream zos = closer.register(new ZipOutputStream(bos));
	                 zos.putNextEntry(new ZipEntry("profile.json"));
                 
                 	 encodingOutputStream = zos;
                 }
                 OutputStreamWriter streamWriter = closer.register(
                         new OutputStreamWriter(encodingOutputStream, Charsets.UTF_8));
                 JsonWriter jsonWriter = closer.register(new JsonWriter(streamWriter));
                 
                 Gson gson = restClient.getGson();
                 gson.toJson(response.getJsonResponse(), jsonWriter);
             } catch (IOException e) {
                 // rethrow records the exception as the primary failure so errors raised while
                 // closing do not replace it.
                 throw closer.rethrow(e);
             } finally {
                 closer.close();
             }
             // The bytes are read only after the finally block has closed and flushed every
             // wrapper.
             return bos.toByteArray();
         } catch (IOException e) {
             // Any IO failure becomes a communication exception with the original as cause.
             throw NavCloudCommunicationException.withCause(
                     new NavCloudCommunicationException("Unable to produce archive."), e);
         }
    }

    private <T> T uploadFile(final String name, final String contentSubtype, long size, final InputStream input,
            final RestResource resource, final HttpMethod method, final Class<T> responseClass ) {
        // The body is streamed from the input, and X-Content-Length carries the caller's declared
        // size, since the stream length is not known ahead.
        RestCall call = RestCall.to(resource)
                .withMethod(method)
                .withInputStream(input)
                .withHeader("Content-Type", "application/" + contentSubtype)
                .withHeader("X-Content-Length", String.valueOf(size));
        
        String headerValue;
        try {
            // The name is form-encoded as UTF-8 for the filename* parameter, so "my route.gpx"
            // becomes "my+route.gpx".
            headerValue = "inline; filename*=\"" + URLEncoder.encode(name, "UTF-8") + "\"";
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the raw name is quoted in the plain filename parameter instead.
            LOGGER.error("Couldn't encode the file name. Falling back to plain name");
            headerValue = "inline; filename=\"" + name + "\"";
        }
        call = call.withHeader("Content-Disposition", headerValue);

        return restClient.makeRestCall(call, responseParser, responseClass);
    }
    
    void setDeviceCoordinates(String deviceId, Coordinates coordinates){
    	// Only the current-device alias needs registered device info; explicit device ids are sent
    	// as given.
    	if (deviceId.equals(currentDeviceId) && sessionState.deviceInfo == null){
    		throw new NavCloudDeviceNotRegisteredException(
					"Current device is not registered, cannot set the device coordinates");
    	}
    	
    	RestCall setDeviceCoordinatesCall = 
    			RestCall.to(RestResource.DEVICES_COORDINATES.getResourceUrl(client.getServerUrl(), deviceId))
    			.withMethod(HttpMethod.PUT)
    			.withBody(coordinates);
    	// The reply is parsed as plain text and discarded; the method returns nothing.
    	restClient.makeRestCall(setDeviceCoordinatesCall, responseParser, NavCloudClient.TextPlainResponse.class);
    }
    
    @Override
    public void setCurrentDeviceCoordinates(Coordinates coordinates){
    	setDeviceCoordinates(currentDeviceId, coordinates);
    }
    
    void deleteDeviceCoordinates(String deviceId){
    	// Same rule as setDeviceCoordinates: the alias needs registered device info, explicit ids
    	// do not.
    	if (deviceId.equals(currentDeviceId) && sessionState.deviceInfo == null){
    		throw new NavCloudDeviceNotRegisteredException(
    				"Current device is not registered, cannot remove device's coordinates");
    	}
    	
    	RestCall deleteDeviceCoordinatesCall =
    			RestCall.to(RestResource.DEVICES_COORDINATES.getResourceUrl(client.getServerUrl(), deviceId))
    			.withMethod(HttpMethod.DELETE);
    	restClient.makeRestCall(deleteDeviceCoordinatesCall, responseParser, NavCloudClient.TextPlainResponse.class);
    }

    @Override
    public void deleteCurrentDeviceCoordinates(){
    	deleteDeviceCoordinates(currentDeviceId);
    }
	
    @Override
	public Set<DeviceCoordinates> getDevicesCoordinates() {
		// The TypeToken keeps the generic element type so the reply is built as a set of
		// DeviceCoordinates.
		Type resultSetType = new TypeToken<Set<DeviceCoordinates>>() {}.getType();
        return restClient.makeRestCall(RestCall.to(RestResource.DEVICES_JOIN_COORDINATES), responseParser, resultSetType);
	}

    /**
     * Gson target for each object on the batch track-points stream; Gson fills the fields by
     * reflection, and this code never calls the constructor.
     */
    private static class SingleTrackPointsChunk {
		private UUID trackId;
		private PointsChunk points;
		
		private SingleTrackPointsChunk(UUID trackId, PointsChunk points) {
			this.trackId = trackId;
			this.points = points;
		}
		
		public UUID getTrackId() {
			return trackId;
		}
		
		public PointsChunk getPoints() {
			return points;
		}
    }
}
