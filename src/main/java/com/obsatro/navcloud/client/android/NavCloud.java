package com.obsatro.navcloud.client.android;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.NavCloudAuthorizationException;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudPrivacyConsentException;
import com.obsatro.navcloud.client.PersistenceHandler;
import com.obsatro.navcloud.client.Tracks;
import com.obsatro.navcloud.client.android.pois.POIManager;
import com.obsatro.navcloud.client.android.pois.POISyncState;
import com.obsatro.navcloud.client.android.streaming.StreamingService;
import com.obsatro.navcloud.client.android.tracks.TrackSyncState;
import com.obsatro.navcloud.client.android.tracks.TrackSynchronizationHandler;
import com.obsatro.navcloud.client.android.tracks.TracksManager;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which manages synchronization of all supported navigation things, such as {@link Favorites}, {@link Tracks}
 * or {@link ActiveRoute} with the NavCloud online services.
 *
 */
@ParametersAreNonnullByDefault
public class NavCloud implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(NavCloud.class);

    /**
     * Private bus rather than the default one, so every listener and sticky event belongs to this
     * instance only.
     */
    private final EventBus eventBus = new EventBus();

    /**
     * One executor shared by the syncers, the session manager and the streaming services, so their
     * work runs in submission order.
     */
    private final SingleThreadWithDequeExecutor navCloudExecutor = new SingleThreadWithDequeExecutor();
    /**
     * The bus finds these methods by their onEvent name, which is why they are marked unused.
     * Because it is registered sticky, it also gets the latest AuthenticatedSession already on the
     * bus.
     */
    private final Object eventListener = new Object() {
        @SuppressWarnings("unused")
        public void onEvent(final AuthenticatedSession session) {
            // A new session replaces the current one; initializeWithSession closes the old
            // resources first.
            initializeWithSession(session);
        }

        @SuppressWarnings("unused")
        public void onEvent(final NavCloudPrivacyConsentException nce) {
            sessionManager.renewConsent();
        }

        @SuppressWarnings("unused")
        public void onEvent(final NavCloudAuthorizationException ncae) {
            LOGGER.info("Handling AuthorizationException; ErrorCode: {}", ncae.getErrorCode());
            // Renewing keeps stored data and the syncer manager registration; see renewSession.
            renewSession();
        }
    };

    /**
     * Read only when a streaming service is created, so a changed value takes effect from the next
     * session.
     */
    private long monitoringInactivityTimeout = AuthenticatedSession.DEFAULT_STREAMING_INACTIVITY_TIMEOUT_MILLIS;

    // Managers
    private @Nullable POIManager poiManager;
    /**
     * Replaced for each session and null before the first session and after closeManagers; the
     * feature setters apply to them only when non-null.
     */
    private @Nullable TracksManager trackManager;
    private @Nullable final FileSynchronizationHandler fileSynchronizationHandler;
    private @Nullable final TrackSynchronizationHandler trackSynchronizationHandler;
    private @Nullable final AuthenticationManager authenticationManager;

    private final FeatureConfiguration featureConfiguration;

    /**
     * Written only while holding the syncerManager lock, together with the syncer manager state.
     */
    @GuardedBy("syncerManager")
    private EventHelper eventHelper;

    // Services
    private final NavCloudEntitySyncerManager syncerManager;
    private final ConnectionStateMonitor connectionStateMonitor;
    private final SessionManager sessionManager;

    /**
     * Builder for {@link NavCloud} objects.
     *
     */
    public static class Builder {
        private final Context context;
        private final NavCloudClient client;
        private final PersistenceHandler persistenceHandler;

        /**
         * Registered sticky in the NavCloud constructor, in the order they were added.
         */
        private final List<Object> listeners = new ArrayList<Object>();

        private @Nullable FileSynchronizationHandler fileHandler;
        private @Nullable AuthenticationManager authenticationManager;
        private @Nullable TrackSynchronizationHandler trackSynchronizationHandler;
        private @Nullable Map<FeatureConfiguration.Feature, Boolean> featuresEnabled;
        private @Nullable DeviceInfo deviceInfo;

        @VisibleForTesting
        protected FeatureConfiguration featureConfiguration;

        /**
         * Create the builder.
         * 
         * @param context Android context
         * @param client NavCloud client
         * @param persistenceHandler Handler for persisting data onto device
         * @throws NullPointerException If any of the arguments is {@code null}.
         */
        public Builder(final Context context, final NavCloudClient client, final PersistenceHandler persistenceHandler) {
            this.context = checkNotNull(context);
            this.client = checkNotNull(client);
            this.persistenceHandler = checkNotNull(persistenceHandler);
        }

        /**
         * Set the {@link FileSynchronizationHandler}.
         *
         * @param fileHandler the {@link FileSynchronizationHandler} to set
         * @return this instance, to allow for method chaining
         */
        public Builder setFileHandler(@Nullable final FileSynchronizationHandler fileHandler) {
            this.fileHandler = fileHandler;
            return this;
        }

        /**
         * Set the {@link AuthenticationManager}.
         *
         * @param authenticationManager the {@link AuthenticationManager} to set
         * @return this instance, to allow for method chaining
         */
        public Builder setAuthenticationManager(@Nullable final AuthenticationManager authenticationManager) {
            this.authenticationManager = authenticationManager;
            return this;
        }

        /**
         * Set the {@link TrackSynchronizationHandler}.
         *
         * @param trackSynchronizationHandler the {@link TrackSynchronizationHandler} to set
         * @return this instance, to allow for method chaining
         */
        public Builder setTrackSynchronizationHandler(@Nullable final TrackSynchronizationHandler trackSynchronizationHandler) {
            this.trackSynchronizationHandler = trackSynchronizationHandler;
            return this;
        }

        /**
         * Add a listener that will receive notifications about changes to {@link Favorites}, {@link Tracks} and
         * {@link ActiveRoute}.
         *
         * @param listeners the listeners to add
         * @return this instance, to allow for method chaining
         */
        public Builder addListeners(final Object... listeners) {
            // Every element is checked before any is added, so a null anywhere leaves the list
            // unchanged.
            checkNotNull(listeners);
            for (final Object listener : listeners) {
                checkNotNull(listener);
            }
            this.listeners.addAll(Arrays.asList(listeners));
            return this;
        }

        /**
         * Set the features enabled.
         *
         * @param featuresEnabled features enabled
         * @return this instance, to allow for method chaining
         */
        public Builder setFeaturesEnabled(@Nullable final Map<FeatureConfiguration.Feature, Boolean> featuresEnabled) {
            this.featuresEnabled = featuresEnabled;
            return this;
        }

        /**
         * Set, optional, device information.
         *
         * @param deviceInfo Device information
         * @return this instance, to allow for method chaining
         */
        public Builder setDeviceInfo(@Nullable final DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        /**
         * Create new {@link NavCloud} object.
         *
         * @return the new {@link NavCloud} instance
         */
        public NavCloud build() {
            // A null map becomes an empty map. Each build creates its own FeatureConfiguration, so
            // instances never share feature flags.
            this.featureConfiguration = new FeatureConfiguration(featuresEnabled == null ? Collections.<FeatureConfiguration.Feature, Boolean>emptyMap() : featuresEnabled);
            return new NavCloud(this);
        }
    }

    NavCloud(final Builder builder) {
        this.fileSynchronizationHandler = builder.fileHandler;
        this.trackSynchronizationHandler = builder.trackSynchronizationHandler;
        this.authenticationManager = builder.authenticationManager;
        this.featureConfiguration = builder.featureConfiguration;

        // Must be assigned before any AuthenticatedSession can be delivered, because
        // initializeWithSession locks on it.
        syncerManager = initializeSyncerManager(builder.client, navCloudExecutor);

        synchronized (eventBus) {
            eventBus.registerSticky(eventListener);
            for (Object listener : builder.listeners) {
                eventBus.registerSticky(listener);
            }
        }
        connectionStateMonitor = new ConnectionStateMonitor(builder.context, eventBus, builder.client);

        // Posts each syncer's initial value, such as ActiveRoute.ROOT, so registered listeners
        // have a value before any session exists.
        syncerManager.publishInitialEntities(eventBus);
        // Created last, so anything it posts during construction reaches listeners that are
        // already registered.
        sessionManager = new SessionManager(builder.client, eventBus, builder.persistenceHandler, navCloudExecutor, authenticationManager, builder.deviceInfo);
    }

    /**
     * Returns the {@link EventBus} used by NavCloud, to publish consent event.
     * 
     * @return The {@link EventBus} for this instance. Never null.
     */
    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Starts process of creating Session with specified credentials.
     *
     * @param oauth            credential used to authenticate in
     * @param privacyAgreement selector which keys agreement text
     */
    public void startSessionCreation(final OAuth oauth, final String privacyAgreement) {
        // Saved first so that createSession(Consent) can load them once the user has agreed.
        sessionManager.savePendingCredentials(oauth, privacyAgreement);
        eventBus.removeStickyEvent(NeedCredentials.class);
        final Consent consent = sessionManager.loadConsent(oauth);
        // A stored consent is reused only if it was given for this same agreement selector;
        // otherwise the consent flow starts again.
        if (consent != null && consent.getSelector().equals(privacyAgreement)) {
            sessionManager.createSession(oauth, consent);
        } else {
            sessionManager.getConsent(privacyAgreement);
        }
    }

    /**
     * Finishes session creation with consent which is used to acquire OAuth. Need to be started with
     * {@link #startSessionCreation(OAuth, String)}
     *
     * @param consent that signs consent text
     */
    public void createSession(final Consent consent) {
        // A consent whose digest doesn't match the current NeedConsent sticky event is ignored.
        // Throws NullPointerException if no NeedConsent is pending.
        if (isLastDigest(consent.getDigest())) {
            final OAuth oauth = sessionManager.loadPendingCredentials();
            sessionManager.saveConsent(oauth, consent);
            // Throws NullPointerException if no pending credentials were saved by
            // startSessionCreation.
            sessionManager.createSession(checkNotNull(oauth), consent);
        }
    }

    /**
     * Informs NavCloud that user rejects privacy agreement. NavCloud service can continue only with {@link #close()}
     *
     * @param privacyAgreement to reject
     */
    public void privacyAgreementRejected(final PrivacyAgreement privacyAgreement) {
        if (isLastDigest(privacyAgreement.getTag())) {
            sessionManager.deletePendingCredentials();
        }
    }

    /**
     * Stops synchronization and releases internal resources, which must be done, if the instance is no longer required
     * by the client.
     *
     * After this method has been invoked on a specific instance, no other methods may be invoked on that instance, as it
     * can no longer function correctly.
     */
    @Override
    public void close() {
        // Resources are closed before the executor stops, and the internal listener is
        // unregistered last, so events posted during shutdown are still handled.
        closeResources();
        navCloudExecutor.shutdownNow();
        sessionManager.close();
        closeManagers(false);
        connectionStateMonitor.close();
        eventBus.unregister(eventListener);
    }

    /**
     * Logs the user out of the application. This will terminate any synchronization, delete any session data available
     * on disk and reset the POI manager. Captured tracks and any downloaded POI files will stay on disk for later use.
     */
    public void logout() {
        // The executor is reset before anything is closed, so queued work is not run against
        // resources being torn down.
        navCloudExecutor.resetExecutor();
        closeResources();
        sessionManager.logout();
        // false keeps tracks and downloaded POI files on disk.
        closeManagers(false);
    }

    /**
     * Deletes all personal data (including all Tracks and POI files) for the logged in user. Behaves like {@link #logout()} but will
     * also delete any stored Tracks and/or downloaded POI files.
     */
    public void deletePersonalData() {
        navCloudExecutor.resetExecutor();
        closeResources();
        sessionManager.deletePersonalData();
        // true also removes stored tracks and POI files through cleanupTemporaryData.
        closeManagers(true);
    }

    /**
     * Returns if the feature is enabled.
     *
     * @return {@code true} if feature is enabled
     */
    public boolean isFeatureEnabled(final FeatureConfiguration.Feature feature) {
        return featureConfiguration.isEnabled(feature);
    }

    /**
     * Sets POI Synchronization on/off. Note: this will also control POI Download functionality (as part of POI
     * Synchronization)!
     * 
     * @param enable is synchronization enabled
     */
    public void setPoiSynchronizationEnabled(final boolean enable) {
        // The POI state depends on both POI_SYNC and POI_DOWNLOAD, so it is recomputed from both
        // flags and not from enable alone.
        featureConfiguration.setEnabled(FeatureConfiguration.Feature.POI_SYNC, enable);
        if (poiManager != null) {
            poiManager.setSynchronizationState(getNewPoiSynchronizationState());
        }
    }

    /**
     * Sets Track Synchronization on/off.
     * 
     * @param enable is synchronization enabled
     */
    public void setTrackSynchronizationEnabled(final boolean enable) {
        featureConfiguration.setEnabled(FeatureConfiguration.Feature.TRACK_SYNC, enable);
        // The flag is already stored, and getNewTrackSynchronizationState reads it when the next
        // TracksManager is created.
        if (trackManager == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Ignoring Track sync message, since trackManager is null, sync state will be set to {} when TrackManager is initialized", enable);
            }
            // Handled later on, when initialized, do not log error.
        } else {
            trackManager.setSynchronizationState(getNewTrackSynchronizationState());
        }
    }

    /**
     * Sets POI Download on/off. Note: never switches on POI download if either {@link #setPoiSynchronizationEnabled(boolean)} is set to {@code false} 
     * or {@link #setPoiSynchronizationEnabled(boolean)} has not yet been set to {@code true}!
     * 
     * @param enable is synchronization enabled
     */
    public void setPoiDownloadEnabled(final boolean enable) {
        featureConfiguration.setEnabled(FeatureConfiguration.Feature.POI_DOWNLOAD, enable);
        if (poiManager == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Ignoring POI download message, since POIManager is null, download will be set to {} when POIManager is initialized", enable);
            }
            // Handled later on, when initialized, do not log error.
        } else {
            poiManager.setSynchronizationState(getNewPoiSynchronizationState());
        }
    }

    /**
     * TRACK_SYNC on gives FULL_SYNC and off gives NO_SYNC.
     */
    private TrackSyncState getNewTrackSynchronizationState() {
        final TrackSyncState trackSyncState;
        if (featureConfiguration.isEnabled(FeatureConfiguration.Feature.TRACK_SYNC)) {
            trackSyncState = TrackSyncState.FULL_SYNC;
        } else {
            trackSyncState = TrackSyncState.NO_SYNC;
        }
        LOGGER.debug("New TrackSynchronizationState requested: {}", trackSyncState);
        return trackSyncState;
    }

    /**
     * POI_SYNC off gives NO_SYNC, whatever POI_DOWNLOAD is. POI_SYNC on gives FULL_SYNC with
     * POI_DOWNLOAD on, or DELETE_ONLY with it off.
     */
    private POISyncState getNewPoiSynchronizationState() {
        final POISyncState poiSyncState;
        if (featureConfiguration.isEnabled(FeatureConfiguration.Feature.POI_SYNC)) {
            if (featureConfiguration.isEnabled(FeatureConfiguration.Feature.POI_DOWNLOAD)) {
                poiSyncState = POISyncState.FULL_SYNC;
            } else {
                poiSyncState = POISyncState.DELETE_ONLY;
            }
        } else {
            poiSyncState = POISyncState.NO_SYNC;
        }
        LOGGER.debug("New PoiSynchronizationState requested: {}", poiSyncState);
        return poiSyncState;
    }

    void stopSyncing() {
        synchronized (syncerManager) {
            syncerManager.close();
        }
    }

    @VisibleForTesting
    void setSessionFactory(final SessionManager.SessionFactory sessionFactory) {
        sessionManager.setSessionFactory(sessionFactory);
    }

    @VisibleForTesting
    void setMonitorTimeout(final long timeoutMilliseconds) {
        monitoringInactivityTimeout = timeoutMilliseconds;
    }

    @VisibleForTesting
    POIManager getPoiManager() {
        return poiManager;
    }

    @VisibleForTesting
    TracksManager getTrackManager() {
        return trackManager;
    }

    @VisibleForTesting
    StreamingService createStreamingService(final SingleThreadWithDequeExecutor executor, final AuthenticatedSession session) {
        // The timeout is copied into the service, so a later setMonitorTimeout call does not
        // change a running service.
        return new NavCloudStreamingService(eventBus, executor, monitoringInactivityTimeout, session);
    }

    @VisibleForTesting
    NavCloudEntitySyncerManager initializeSyncerManager(final NavCloudClient client, final SingleThreadWithDequeExecutor executor) {
        // One factory each for ActiveRoute, Favorites and Tracks; their ROOT values are what
        // publishInitialEntities posts.
        return new NavCloudEntitySyncerManager(eventBus,
                new NavCloudEntitySyncerFactory<ActiveRoute>() {
                    @Override
                    public NavCloudEntitySyncer<ActiveRoute> create() {
                        return new ActiveRouteSyncer(client, eventBus, executor);
                    }

                    @Override
                    public ActiveRoute getInitialValue() {
                        return ActiveRoute.ROOT;
                    }
                },
                new NavCloudEntitySyncerFactory<Favorites>() {
                    @Override
                    public NavCloudEntitySyncer<Favorites> create() {
                        return new FavoritesSyncer(client, eventBus, executor);
                    }

                    @Override
                    public Favorites getInitialValue() {
                        return Favorites.ROOT;
                    }
                },
                new NavCloudEntitySyncerFactory<Tracks>() {
                    @Override
                    public NavCloudEntitySyncer<Tracks> create() {
                        return new TracksSyncer(client, eventBus, executor);
                    }

                    @Override
                    public Tracks getInitialValue() {
                        return Tracks.ROOT;
                    }
                }
        );
    }

    /**
     * Requires a pending NeedConsent sticky event and throws NullPointerException without one. The
     * event is removed only on a match, so a digest is accepted once; a second call with it
     * throws.
     */
    private boolean isLastDigest(final String digest) {
        final NeedConsent needConsent = eventBus.getStickyEvent(NeedConsent.class);
        checkNotNull(needConsent);
        final PrivacyAgreement privacyAgreement = needConsent.getPrivacyAgreement();
        final boolean lastDigest = digest.equals(privacyAgreement.getTag());
        if (lastDigest) {
            eventBus.removeStickyEvent(needConsent);
        }
        return lastDigest;
    }

    private void initializeWithSession(final AuthenticatedSession session) {
        checkNotNull(session);

        // We need to clear the existing resources, before creating the new ones.
        closeResources();

        synchronized (syncerManager) {
            final StreamingService streamingService = createStreamingService(navCloudExecutor, session);

            if (fileSynchronizationHandler == null) {
                LOGGER.warn("FileSynchronizationHandler is NULL, downloading of POI files is disabled");
            } else {
                // Built with the current flags, so setters called before any session take effect
                // here.
                poiManager = new POIManager(fileSynchronizationHandler, eventBus, getNewPoiSynchronizationState());
                // Subscribed before initializeSyncing, so the POI manager is in place before
                // syncing starts on this service.
                streamingService.subscribe(poiManager);
            }

            if (trackSynchronizationHandler == null) {
                LOGGER.warn("TrackSynchronizationHandler is NULL, no tracks will be stored");
            } else {
                trackManager = new TracksManager(session, trackSynchronizationHandler, eventBus, getNewTrackSynchronizationState());
            }

            syncerManager.initializeSyncing(streamingService);

            // Created last, under the same lock that closeResources uses to close it.
            eventHelper = new EventHelper(session, eventBus);
        }
    }

    private boolean initialStreamingResourcesReceived() {
        return syncerManager.initialResourcesReceived();
    }

    private void renewSession() {
        // Keep the syncer manager registered while the session is renewed.
        closeResources(false);
        sessionManager.renewSession();

        // Stored data is kept when renewing a session.
        closeManagers(false);
    }

    private void closeResources() {
        closeResources(true);
    }

    /**
     * Method for closing all the resources.
     *
     * @param unregisterSyncerManager - passed on to the syncer manager when closing it
     */
    private void closeResources(final boolean unregisterSyncerManager) {
        synchronized (syncerManager) {
            // The flag is passed through unchanged; close and logout pass true, renewSession
            // passes false.
            syncerManager.close(unregisterSyncerManager);

            if (eventHelper != null) {
                eventHelper.close();
                // Cleared so a repeated close, for example close after logout, does nothing more.
                eventHelper = null;
            }
        }
    }

    /**
     * Shut down POI and track manager as well as perform any cleanup required needed for the current authorized session.
     *
     * @param force - force (permanent) deletion of data (in case of deleting personal data)
     */
    private void closeManagers(final boolean force) {
        if (poiManager != null) {
            // Each manager is closed before its data is cleaned up, and then set to null so the
            // feature setters skip it until the next session.
            poiManager.close();
            if (force) {
                poiManager.cleanupTemporaryData();
            }
            poiManager = null;
        }

        if (trackManager != null) {
            trackManager.close();
            if (force) {
                trackManager.cleanupTemporaryData();
            }
            trackManager = null;
        }
    }
}
