package com.obsatro.navcloud.client.android;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.annotations.VisibleForTesting;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.FeedListener;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.domain.NavCloudEntity;

import de.greenrobot.event.EventBus;

import java.io.Closeable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class is responsible for dealing with updates to a {@code NavCloudEntity}. Update operations could
 * originate from:
 * </p>
 * <ul>
 * <li>The application via the {@link EventBus},</li>
 * <li>The streaming endpoint, where other clients could publish updates.</li>
 * </ul>
 * <p>
 * In all cases, the {@code UpdateHelper} is used to check if there was no net change, in which case the update is
 * suppressed.
 * </p>
 * <p>
 * {@code NavCloudEntitySyncer} uses the {@link #shouldBeIgnored} and {@link #correctEntity} methods
 * to check and alter the {@code Entity} before it is sent to the server.
 * </p>
 *
 * @param <T> the {@code NavCloudEntity} that is synchronized.
 */
@ParametersAreNonnullByDefault
abstract class NavCloudEntitySyncer<T extends NavCloudEntity<?>> implements Closeable {

    /**
     * Created with the subclass's class, so log lines name the concrete syncer.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final NavCloudClient client;
    protected final EventBus eventBus;
    private final SingleThreadWithDequeExecutor executor;

    /**
     * Also used as the lock around change detection and sending, so an EventBus send and a
     * streamed update are never checked at the same time.
     */
    protected final UpdateHelper<T> updateHelper;

    /**
     * Guards isUpdateInProgress and pendingEntity. While a local update is being sent, only one
     * streamed entity is held; a newer one replaces it.
     */
    private final Object pendingEntityLock = new Object();

    @GuardedBy("pendingEntityLock")
    private boolean isUpdateInProgress;
    @GuardedBy("pendingEntityLock")
    private T pendingEntity;

    /**
     * Indicating whether there is any pending local entity to be sent to the server. If so, it will be stored here.
     * It can be send to the server again by the {@link #retryPendingEntity()} method.
     */
    protected final Object pendingLocalEntityLock = new Object();
    /**
     * Holds only the most recent entity that failed to send; each new failure overwrites it.
     */
    @GuardedBy("pendingLocalEntityLock")
    private T pendingLocalEntity;

    NavCloudEntitySyncer(final NavCloudClient client, final EventBus eventBus, final SingleThreadWithDequeExecutor executor, final UpdateHelper<T> updateHelper) {
        this.client = checkNotNull(client);
        this.eventBus = checkNotNull(eventBus);
        this.executor = checkNotNull(executor);
        this.updateHelper = checkNotNull(updateHelper);
    }

    NavCloudEntitySyncer(final NavCloudClient client, final EventBus eventBus, final SingleThreadWithDequeExecutor executor) {
        this(client, eventBus, executor, new UpdateHelper<T>());
    }

    /**
     * Retry sending the last pending entity to the server.
     */
    public void retryPendingEntity() {
        // Runs ahead of already queued tasks. The entity is cleared only when the server returns a
        // result; on another failure sendEntity stores it again.
        executor.submitInFront(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingLocalEntityLock) {
                    if (pendingLocalEntity != null) {
                        final T result = sendEntity(pendingLocalEntity);
                        if (result != null) {
                            pendingLocalEntity = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * By default nothing is corrected and the entity is sent as given.
     */
    protected NavCloudEntitySyncer<T>.CorrectionResult correctEntity(final T entity) {
        return new CorrectionResult(false, entity);
    }

    /**
     * Sends a {@link NavCloudEntity} to the server, after correcting it if needed.
     *
     * @param entity the {@code NavCloudEntity} representing the state to transmit to the server.
     * @return the state as accepted by the server, or {@code null} if it was ignored or could not be sent.
     */
    protected T sendEntity(final T entity) {
        logger.debug("Sending entity: {}", entity);
        T resolvedEntity = null;
        // An ignored entity returns null and is not kept for retry.
        if (!shouldBeIgnored(entity)) {
            CorrectionResult correctionResult = null;

            // Stays null if correctEntity itself throws, in which case the uncorrected entity is
            // kept.
            try {
                correctionResult = correctEntity(entity);
                if (correctionResult.correctionHappened) {
                    logger.info("Correction on {} turned it to {}", entity.toPiiSafeStringBuilder(), correctionResult.result.toPiiSafeStringBuilder());
                }

                logger.debug("Flow: Entity is going to be sent to the server {}", correctionResult.result);
                resolvedEntity = setEntity(correctionResult.result);
                logger.debug("Entity updated: {}", resolvedEntity.toPiiSafeStringBuilder());
            } catch (final NavCloudCommunicationException exception) {
                logger.warn("Failure synchronizing entity to server: " + entity.toPiiSafeStringBuilder());
                // Keep the entity so it can be resent with #retryPendingEntity.
                if (correctionResult != null && correctionResult.correctionHappened) {
                    pendingLocalEntity = correctionResult.result;
                } else {
                    pendingLocalEntity = entity;
                }
                // Lets bus listeners react to the failure, for example by renewing the session.
                eventBus.post(exception);
            }
        }
        return resolvedEntity;
    }

    protected SingleThreadWithDequeExecutor getNavCloudExecutor() {
        return executor;
    }

    /**
     * Get the {@link Logger}.
     *
     * @return the {@code Logger} instance associated with a subclass.
     */
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Handles an entity received from the EventBus by sending it to the server asynchronously, unless it is unchanged.
     *
     * @param updateNavCloudEntity {@link NavCloudEntity} object to be processed for {@link EventBus} operations.
     */
    protected void onEntityFromEventBus(final T updateNavCloudEntity) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Streamed entities that arrive during the send are held in pendingEntity and
                // posted after it; the finally block makes sure streaming resumes even if sending
                // throws.
                pauseStreaming();
                try {
                    synchronized (updateHelper) {
                        final ChangeType lastUpdateChangeType = updateHelper.getChangeType(updateNavCloudEntity);
                        // An entity equal to the last known state is not sent.
                        if (lastUpdateChangeType == ChangeType.NONE) {
                            logger.debug("Suppressing unnecessary entity update.");
                        } else {
                            sendEntity(updateNavCloudEntity);
                        }
                    }
                } finally {
                    resumeStreaming();
                }
            }
        });
    }

    /**
     * Should be called by the Streamer when a new update is received, to manage whether to post it directly, or to
     * store it for later.
     *
     * @param newEntity {@link NavCloudEntity} object to be processed for {@link EventBus} operations.
     */
    protected void onEntityFromStreamer(final T newEntity) {
        synchronized (pendingEntityLock) {
            // Only the latest streamed entity is kept during an update; earlier ones are dropped.
            if (isUpdateInProgress) {
                pendingEntity = newEntity;
            } else {
                postUpdate(newEntity);
            }
        }
    }

    /**
     * Can be overridden to keep an entity from being sent to the server.
     *
     * @param navCloudEntity to use.
     * @return {@code true} if the entity should not be sent to the server.
     */
    protected boolean shouldBeIgnored(final T navCloudEntity) {
        return false;
    }

    void pauseStreaming() {
        synchronized (pendingEntityLock) {
            // Throws IllegalStateException if a streamed entity is still held. resumeStreaming
            // always posts and clears it.
            checkState(pendingEntity == null);
            if (!isUpdateInProgress) {
                isUpdateInProgress = true;
            }
        }
    }

    void resumeStreaming() {
        synchronized (pendingEntityLock) {
            isUpdateInProgress = false;
            final T entityToPost = pendingEntity;
            // postUpdate takes the updateHelper lock while pendingEntityLock is held, so the lock
            // order is pendingEntityLock, then updateHelper.
            if (entityToPost != null) {
                postUpdate(entityToPost);
                pendingEntity = null;
            }
        }
    }

    void postUpdate(final T updatedNavCloudEntity) {
        synchronized (updateHelper) {
            final ChangeType lastUpdateChangeType = updateHelper.getChangeType(updatedNavCloudEntity);
            // Suppresses echoes of a state that is already known, such as the server streaming
            // back an update this client just sent.
            if (lastUpdateChangeType == ChangeType.NONE) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Suppressing unnecessary {} notification: {}", updatedNavCloudEntity.getClass(), updatedNavCloudEntity);
                }
            } else {
                doIfNotStale(updatedNavCloudEntity);
            }
        }
    }

    private void doIfNotStale(final T updatedNavCloudEntity) {
        // isStale is evaluated when the task runs on the executor, not when it is queued.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (isStale(updatedNavCloudEntity)) {
                    logger.debug("{} is a stale update", updatedNavCloudEntity.toPiiSafeStringBuilder());
                } else {
                    logger.debug("{} changed: {}", updatedNavCloudEntity.getClass(), updatedNavCloudEntity.toPiiSafeStringBuilder());
                    // Recorded before posting, so the same entity arriving again is reported as
                    // ChangeType.NONE.
                    updateHelper.assumeLastUpdate(updatedNavCloudEntity, true);
                    eventBus.postSticky(updatedNavCloudEntity);
                }
            }
        });
    }

    /**
     * Checks if the supplied entity is stale.
     *
     * @param updatedNavCloudEntity to check
     * @return result of the check
     */
    protected boolean isStale(final T updatedNavCloudEntity) {
        // By default no entity is stale.
        return false;
    }

    /**
     * Returns the {@link FeedListener} that is used to process incoming {@link NavCloudEntity} objects.
     *
     * @return the {@code FeedListener} for incoming objects never null.
     */
    protected abstract FeedListener getFeedListener();

    /**
     * Method that is responsible for posting the updated/changed {@code NavCloudEntity} to the server.
     *
     * @param navCloudEntity the {@code NavCloudEntity} to set.
     * @return the {@code NavCloudEntity} as accepted by the server.
     */
    protected abstract T setEntity(T navCloudEntity);

    /**
     * Returns the {@link NavCloudClient} instance to perform HTTP Exchange operations.
     *
     * @return the {@code NavCloudClient} instance.
     */
    protected NavCloudClient getClient() {
        return client;
    }

    /**
     * Returns the {@link AuthenticatedSession} if present in the specified {@code EventBus}.
     *
     * @return the {@code NavCloudSession} instance or null is not present.
     */
    @Nullable
    @VisibleForTesting
    AuthenticatedSession getSessionFromEventBus() {
        // Returns null when no session sticky event is on the bus.
        return eventBus.getStickyEvent(NavCloudSession.class);
    }

    /**
     * An inner class, so its result has the syncer's entity type T.
     */
    class CorrectionResult {

        private final boolean correctionHappened;
        private final T result;

        CorrectionResult(final boolean correctionHappened, final T result) {
            this.correctionHappened = correctionHappened;
            this.result = result;
        }
    }
}
