/*
 * Builds one syncer per factory, connects each syncer's feed listener to a streaming service, and
 * drives that service from connection events on an EventBus. initializeSyncing must run first: it
 * supplies the streaming service, creates the syncers and only then registers the event listener.
 * Connection events stop or restart streaming, and reconnects first retry each syncer's pending
 * entity. close shuts down the service and the syncers and clears the syncer set.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.obsatro.navcloud.client.android.streaming.StreamingService;

import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

@ParametersAreNonnullByDefault
class NavCloudEntitySyncerManager implements Closeable {

    /**
     * Fixed at construction; each initializeSyncing call builds a fresh syncer from every factory
     * in this set.
     */
    private final ImmutableSet<NavCloudEntitySyncerFactory> syncerFactories;

    private final Object intrinsicLock = new Object();

    /**
     * Replaced as a whole rather than mutated; empty until initializeSyncing and again after
     * close.
     */
    @GuardedBy("intrinsicLock")
    private ImmutableSet<NavCloudEntitySyncer<?>> syncers = ImmutableSet.of();
    /**
     * Null until initializeSyncing; while null, connection state events are ignored.
     */
    @Nullable
    private StreamingService mNavCloudStreamingService;

    private final EventBus eventBus;

    /**
     * Handles connection status events.
     * <p>
     * {@link ConnectionState#DISCONNECTED} will ask for {@link StreamingService#stopStreaming()}.
     * <p>
     * {@link ConnectionState#CONNECTED} will retry pending entities and ask to trigger
     * {@link StreamingService#restartStreamingAsync()}.
     */
    private final Object eventBusConnectionStatusListener = new Object() {
        public void onEvent(final ConnectionState connectionState) {
            if (mNavCloudStreamingService != null) {
                switch (connectionState) {
                    case DISCONNECTED:
                        mNavCloudStreamingService.stopStreaming();
                        break;
                    case CONNECTED:
                        // Pending entities are retried before the restart request, so retries are
                        // issued ahead of the new stream.
                        for (NavCloudEntitySyncer<?> syncer : syncers) {
                            syncer.retryPendingEntity();
                        }
                        mNavCloudStreamingService.restartStreamingAsync();
                        break;
                    default:
                        throw new IllegalStateException("Unrecognized connectionState: " + connectionState);
                }
            }
        }

        // Unlike the connection state handler, this requires the streaming service to be set;
        // checkNotNull throws NullPointerException otherwise.
        public void onEvent(PingedAfterExceptionSucceeded pingedAfterExceptionSucceeded) {
            Preconditions.checkNotNull(mNavCloudStreamingService).restartStreamingAsync();
        }
    };

    NavCloudEntitySyncerManager(EventBus eventBus, NavCloudEntitySyncerFactory... syncerFactories) {
        // Duplicate factories collapse to one entry, and later changes to the varargs array do not
        // reach this set.
        this.syncerFactories = ImmutableSet.copyOf(Preconditions.checkNotNull(syncerFactories));
        this.eventBus = eventBus;
    }

    ImmutableSet<NavCloudEntitySyncer<?>> getSyncers() {
        return syncers;
    }

    @Override
    public void close() {
        close(true);
    }

    /**
     * Passing false keeps the listener registered. An IOException is rethrown as
     * IllegalStateException, but the finally block still empties the syncers. The streaming
     * service reference is kept after closing.
     */
    public void close(boolean shouldUnregisterEventBus) {
        synchronized (intrinsicLock) {
            try {
                if (mNavCloudStreamingService != null) {
                    mNavCloudStreamingService.close();
                }
                if (shouldUnregisterEventBus) {
                    eventBus.unregister(eventBusConnectionStatusListener);
                }
                for (NavCloudEntitySyncer<?> syncer : syncers) {
                    syncer.close();
                }
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            } finally {
                syncers = ImmutableSet.of();
            }
        }
    }

    void initializeSyncing(StreamingService streamingService) {
        this.mNavCloudStreamingService = streamingService;
        // Factories run outside the lock; only swapping in the new set and subscribing happen
        // under it.
        final ImmutableSet.Builder<NavCloudEntitySyncer<?>> syncersBuilder = ImmutableSet.builder();
        for (final NavCloudEntitySyncerFactory syncerFactory : syncerFactories) {
            syncersBuilder.add(syncerFactory.create());
        }
        synchronized (intrinsicLock) {
            this.syncers = syncersBuilder.build();
            for (final NavCloudEntitySyncer<?> syncer : syncers) {
                // Subscribing each feed listener routes streamed data to its syncer.
                this.mNavCloudStreamingService.subscribe(syncer.getFeedListener());
            }
        }
        // Sticky registration delivers the current connection state right away.
        synchronized (eventBus) {
            // Registering last means the sticky state arrives only after every syncer is
            // subscribed.
            eventBus.registerSticky(eventBusConnectionStatusListener);
        }
    }

    void publishInitialEntities(EventBus eventBus) {
        for (final NavCloudEntitySyncerFactory<?> syncerFactory : syncerFactories) {
            // Posted sticky, so a subscriber that registers later still receives each factory's
            // initial value.
            eventBus.postSticky(syncerFactory.getInitialValue());
        }
    }

    boolean initialResourcesReceived() {
        // Returns false until initializeSyncing has supplied a service.
        return this.mNavCloudStreamingService != null && this.mNavCloudStreamingService.initialResourcesReceived();
    }
}
