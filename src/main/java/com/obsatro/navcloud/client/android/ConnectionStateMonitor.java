/*
 * Tracks whether the NavCloud server is reachable and publishes CONNECTED or DISCONNECTED as a
 * sticky ConnectionState on the event bus. Connectivity broadcasts, registered in the constructor,
 * set the network-available flag: a connected network starts pinging, and losing it posts
 * DISCONNECTED and stops pinging. Pings run on one scheduled thread every 30 seconds with a 10
 * second timeout. The first success stops the schedule and posts CONNECTED, which also subscribes
 * a listener for NavCloud exceptions that restart pinging. close unregisters the receiver and
 * listener and shuts the scheduler down.
 */
package com.obsatro.navcloud.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudConnectionException;
import com.obsatro.navcloud.client.NavCloudFetchProfileException;
import com.obsatro.navcloud.client.NavCloudServerException;
import com.obsatro.navcloud.client.NavCloudStreamingException;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
class ConnectionStateMonitor {
    /**
     * Seconds between the starts of consecutive pings, in TIME_UNIT.
     */
    private static final int PING_INTERVAL = 30;
    private static final int PING_TIMEOUT = 10;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionStateMonitor.class);
    /**
     * Starts false, so startPinging schedules nothing until a broadcast reports a connected
     * network.
     */
    private final AtomicBoolean isNetworkAvailable = new AtomicBoolean(false);
    private final Object intrinsicLock = new Object();
    private final ScheduledExecutorService executorService = Executors.unconfigurableScheduledExecutorService(Executors.newSingleThreadScheduledExecutor());
    private final Context context;
    private final EventBus eventBus;
    private final NavCloudClient navCloudClient;
    @GuardedBy("intrinsicLock")
    @Nullable
    private ScheduledFuture<?> pinger;
    private final BroadcastReceiver networkStateIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcastReceived(intent);
        }
    };

    /**
     * Subscribed only while the state is CONNECTED: handleConnectionStateEvent registers it on a
     * change to CONNECTED and unregisters it on a change away from it.
     */
    private final Object exceptionListener = new Object() {
        public void onEvent(final NavCloudServerException serverException) {
            LOGGER.debug("ServerException caught, start pinging");
            handleException();
        }
        public void onEvent(final NavCloudConnectionException connectionException) {
            LOGGER.debug("ConnectionException caught, start pinging");
            handleException();
        }
        public void onEvent(final NavCloudStreamingException streamingException) {
            LOGGER.debug("StreamingException caught, start pinging");
            handleException();
        }
        public void onEvent(final NavCloudFetchProfileException fetchProfileException) {
            Throwable cause = fetchProfileException.getCause();
            LOGGER.debug("fetchProfileException caught checking the cause: {}, and start ping if necessary", cause);
            // Only server or connection causes restart pinging; other fetch-profile failures are
            // just logged.
            if (cause instanceof NavCloudServerException || cause instanceof NavCloudConnectionException) {
                handleException();
            }

        }
        private void handleException() {
            // Set before pinging so the next successful ping knows it followed an exception.
            exceptionOccurred = true;
            startPinging();
        }
    };
    /**
     * Volatile since bus delivery threads write it and the ping thread reads and clears it.
     */
    private volatile boolean exceptionOccurred;

    @SuppressWarnings("deprecation")
	ConnectionStateMonitor(final Context context, final EventBus eventBus, final NavCloudClient navCloudClient) {
        this.context = Preconditions.checkNotNull(context);
        this.eventBus = Preconditions.checkNotNull(eventBus);
        this.navCloudClient = Preconditions.checkNotNull(navCloudClient);
        final IntentFilter networkStateChangedFilter = new IntentFilter();
        networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkStateIntentReceiver , networkStateChangedFilter);
    }

	void broadcastReceived(final Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// A null NetworkInfo means no active network and counts as disconnected.
			if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
				isNetworkAvailable.getAndSet(true);
				startPinging();
			} else {
				isNetworkAvailable.getAndSet(false);
				// DISCONNECTED is announced at once, without waiting for a failed ping.
				handleConnectionStateEvent(ConnectionState.DISCONNECTED);
				stopPinging();
			}
		}
	}

	void close() {
		synchronized (intrinsicLock) {
			eventBus.unregister(exceptionListener);
			context.unregisterReceiver(networkStateIntentReceiver);
			// After shutdown, the isShutdown check in startPinging blocks any new schedule.
			executorService.shutdown();
			stopPinging();
		}
	}

	void ping() {
		boolean stateChanged;
		try {
            Boolean pingResult = navCloudClient.pingServer(PING_TIMEOUT, TIME_UNIT);
            LOGGER.debug("Ping finished; result: {}", pingResult);
            if (pingResult) {
                // Once the server answers, pinging stops until a network change or an exception
                // starts it again.
                stopPinging();
                stateChanged = handleConnectionStateEvent(ConnectionState.CONNECTED);
				// a successful ping after an exception without a state change is announced separately
				if (exceptionOccurred && !stateChanged) {
					eventBus.post(PingedAfterExceptionSucceeded.INSTANCE);
				}
            } else {
                // A failed ping leaves the schedule running, so pings repeat every 30 seconds
                // until one succeeds.
                handleConnectionStateEvent(ConnectionState.DISCONNECTED);
            }
			// Cleared after every completed ping; an interrupted ping leaves it set.
			exceptionOccurred = false;
        } catch (InterruptedException e) {
        }
	}

	void startPinging() {
		synchronized (intrinsicLock) {
			// A schedule already in place is kept, so repeated exceptions don't stack pingers; the
			// first ping runs immediately since the initial delay is 0.
			if (!executorService.isShutdown() && pinger == null && isNetworkAvailable.get()) {
				pinger = executorService.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						ping();
					}
				}, 0L, PING_INTERVAL, TIME_UNIT);
			}
		}
	}

	/**
	 * Returns true only when the sticky state is absent or differs. E.g. sticky DISCONNECTED with
	 * nextState CONNECTED registers the exception listener, posts CONNECTED and returns true; a
	 * second CONNECTED posts nothing and returns false. With no sticky state and DISCONNECTED, it
	 * posts without unregistering, since the listener was never registered.
	 */
	boolean handleConnectionStateEvent(final ConnectionState nextState) {
		synchronized (intrinsicLock) {
			boolean shouldChange;
			ConnectionState connectionState = eventBus.getStickyEvent(ConnectionState.class);
			shouldChange = (connectionState == null || connectionState != nextState);
			if (shouldChange) {
				if (nextState == ConnectionState.CONNECTED) {
					// Locks the bus as the syncers do around their own register and unregister
					// calls.
					synchronized (eventBus) {
						eventBus.register(exceptionListener);
					}
				} else if (connectionState != null) {
					synchronized (eventBus) {
						eventBus.unregister(exceptionListener);
					}
				}
				eventBus.postSticky(nextState);
			}
			return shouldChange;
		}
	}

	void stopPinging() {
		synchronized (intrinsicLock) {
			if (pinger != null) {
				pinger.cancel(true);
				pinger = null;
			}
		}
	}

}
