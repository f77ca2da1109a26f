/*
 * Runs at most one server change-feed monitor for the session it was built with and fans each feed
 * callback out to every subscribed listener. startStreaming opens the feed only when the executor
 * is running, no feed is active, and the sticky session on the bus is the very object given to the
 * constructor. stopStreaming cancels the feed and resets the initial-event countdown. A feed that
 * ends normally restarts itself through the executor, and failures are posted to the event bus
 * instead of being thrown. Four change callbacks must arrive after each start before
 * initialResourcesReceived reports true.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.FeedListener;
import com.obsatro.navcloud.client.NavCloudAuthorizationException;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.NavCloudStreamingException;
import com.obsatro.navcloud.client.POIs;
import com.obsatro.navcloud.client.Tracks;
import com.obsatro.navcloud.client.android.streaming.StreamingService;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class NavCloudStreamingService implements StreamingService {


    /**
     * Start of the countdown; any four change callbacks bring it to zero, even four of the same
     * kind.
     */
    private static final int NUMBER_OF_ENTITIES = 4;
    private final Object mIntrinsicLock = new Object();

    /**
     * Non-null only while a feed is active; startStreaming refuses to open a second one until
     * stopStreaming clears it.
     */
    @GuardedBy("intrinsicLock")
    private Future<?> mStreamingFuture;
    /**
     * Concurrent set, so listeners may be added or removed while a callback iterates; adding the
     * same listener twice keeps one entry.
     */
    private final Set<FeedListener> mSubscribers = Sets.newConcurrentHashSet();
    /**
     * Decremented once per change callback, may go below zero, and is reset to four by
     * stopStreaming.
     */
    private final AtomicInteger initialEventsToReceive = new AtomicInteger(NUMBER_OF_ENTITIES);
    protected final EventBus mEventBus;
    private final Logger mLogger = LoggerFactory.getLogger(this.getClass());

    /**
     * Given to the session as the single feed listener; every method forwards the call to all
     * subscribers.
     */
    private final FeedListener mFeedDispatcher = new FeedListener() {

        @Override
        public void onFeedCancelled(AuthenticatedSession authenticatedSession) {
            // Cancellation is forwarded but does not count toward the initial events.
            for (final FeedListener listener : mSubscribers) {
                listener.onFeedCancelled(authenticatedSession);
            }

        }

        @Override
        public void onActiveRouteChanged(AuthenticatedSession authenticatedSession, ActiveRoute activeRoute) {
            for (final FeedListener listener : mSubscribers) {
                listener.onActiveRouteChanged(authenticatedSession, activeRoute);
            }
            // Decremented only after every subscriber has handled the call.
            initialEventsToReceive.decrementAndGet();
        }

        @Override
        public void onFavoritesChanged(AuthenticatedSession authenticatedSession, Favorites favorites) {
            for (final FeedListener listener : mSubscribers) {
                listener.onFavoritesChanged(authenticatedSession, favorites);
            }
            initialEventsToReceive.decrementAndGet();
        }

        @Override
        public void onTracksChanged(AuthenticatedSession authenticatedSession, Tracks tracks) {
            for (final FeedListener listener : mSubscribers) {
                listener.onTracksChanged(authenticatedSession, tracks);
            }
            initialEventsToReceive.decrementAndGet();
        }

        @Override
        public void onPOIsChanged(AuthenticatedSession authenticatedSession, POIs pOIs) {
            for (final FeedListener listener : mSubscribers) {
                listener.onPOIsChanged(authenticatedSession, pOIs);
            }
            initialEventsToReceive.decrementAndGet();
        }

    };
    private final SingleThreadWithDequeExecutor mExecutor;
    private final long mInactivityTimeoutMillis;
    private final AuthenticatedSession mAuthenticatedSession;

    /**
     * Only this session is ever streamed; a different session object later found on the bus is
     * ignored.
     */
    public NavCloudStreamingService(EventBus eventBus, SingleThreadWithDequeExecutor singleThreadPoolExecutor, long inactivityTimeoutMillis, AuthenticatedSession authenticatedSession) {
        this.mExecutor = singleThreadPoolExecutor;
        this.mInactivityTimeoutMillis = inactivityTimeoutMillis;
        this.mEventBus = eventBus;
        this.mAuthenticatedSession = authenticatedSession;
    }


    @Override
    public void subscribe(final FeedListener listener) {
        mSubscribers.add(listener);
    }

    @Override
    public void startStreaming() {
        try {
            synchronized (mIntrinsicLock) {
                // A shut-down executor or an already active feed makes the call a no-op.
                if (!mExecutor.isShutdown() && mStreamingFuture == null) {
                    final AuthenticatedSession authenticatedSession = getSessionFromEventBus();
                    if (authenticatedSession != null) {
                        // Identity check: a renewed session posted to the bus is a different
                        // object, so this service does not stream it.
                        if (authenticatedSession == mAuthenticatedSession) {
                            // If this throws, no future is stored and the error is posted below,
                            // so a later start can try again.
                            final ListenableFuture<?> feedController = authenticatedSession.monitorChangeFeed(mFeedDispatcher, mInactivityTimeoutMillis);
                            Futures.addCallback(feedController, new FutureCallback<Object>() {
                                @Override
                                public void onSuccess(@Nullable final Object result) {
                                    // A feed that ends without error is reopened by queuing a
                                    // stop-then-start on the executor.
                                    NavCloudStreamingService.this.restartStreamingAsync();
                                }


                                @Override
                                public void onFailure(final Throwable t) {
                                    if (t instanceof CancellationException) {
                                        // Ignore - this is just from cancelling the future.
                                        NavCloudStreamingService.this.mLogger.info("CancellationException occurred, ignoring it because it means we cancelled the future");
                                    } else {
                                        // Rethrowing sorts the failure: a communication exception
                                        // is used as it is, anything else is wrapped with a
                                        // generic message, and either way the bus gets a
                                        // NavCloudStreamingException; no restart is queued.
                                        final NavCloudCommunicationException ncce;
                                        try {
                                            throw t;
                                        } catch (NavCloudCommunicationException e) {
                                            ncce = e;
                                        } catch (Throwable throwable) {
                                            ncce = NavCloudCommunicationException.withCause(new NavCloudCommunicationException("Unexpected exception terminated server stream."), throwable);
                                        }
                                        mEventBus.post(new NavCloudStreamingException(ncce));
                                    }

                                }
                            }, MoreExecutors.directExecutor());
                            // If the future already completed, the restart queued by the callback
                            // cannot clear this field early, since stopStreaming needs
                            // mIntrinsicLock, which is held here.
                            mStreamingFuture = feedController;
                        } else {
                            mLogger.debug("Ignoring start streaming request since the session has been renewed");
                        }
                    } else {
                        mLogger.debug("Ignoring start streaming request since there is no session anymore");
                    }


                }
            }
        } catch (NavCloudCommunicationException exception) {
            // Authorization failures are posted as they are; other communication failures go out
            // wrapped in NavCloudStreamingException.
            if (exception instanceof NavCloudAuthorizationException) {
                mEventBus.post(exception);
            } else {
                mEventBus.post(new NavCloudStreamingException(exception));
            }
        }
    }


    @Override
    public void stopStreaming() {
        synchronized (mIntrinsicLock) {
            if (mStreamingFuture != null) {
                // Cancelling fails the future with CancellationException, which the failure
                // callback only logs, so a stop neither posts an error nor restarts.
                mStreamingFuture.cancel(true);
                mStreamingFuture = null;
            }
        }
        // The next feed must again deliver four change callbacks before initialResourcesReceived
        // turns true.
        initialEventsToReceive.set(NUMBER_OF_ENTITIES);
    }

    @Override
    public void restartStreamingAsync() {
        // Stop and start run together as one task on the executor rather than on the caller.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                stopStreaming();
                startStreaming();
            }
        });
    }

    @Override
    public void unsubscribe(final FeedListener listener) {
        mSubscribers.remove(listener);
    }

    @Override
    public void close() throws IOException {
        mLogger.debug("Stopping streaming...");
        // Subscribers are dropped before the feed stops, and the executor is not shut down, so a
        // restart queued earlier can still open a feed that reaches no listener.
        mSubscribers.clear();
        stopStreaming();
        mLogger.debug("Streaming is stopped.");
    }

    @Override
    public boolean initialResourcesReceived() {
        // Values below zero also count, since extra callbacks keep decrementing.
        return initialEventsToReceive.get() <= 0;
    }

    @Nullable
    @VisibleForTesting
    AuthenticatedSession getSessionFromEventBus() {
        // Reads the sticky NavCloudSession; null when none has been posted.
        return mEventBus.getStickyEvent(NavCloudSession.class);
    }

    @VisibleForTesting
    Future<?> getStreamingFuture() {
        return mStreamingFuture;
    }

    @VisibleForTesting
    FeedListener getFeedDispatcher() {
        return mFeedDispatcher;
    }
}
