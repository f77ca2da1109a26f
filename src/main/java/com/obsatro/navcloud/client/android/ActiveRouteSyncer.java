/*
 * Keeps the active route in step between the NavCloud feed and the event bus. Feed changes are
 * passed on as streamed entities only when they come from the same provider and principal as the
 * session on the bus. The first feed callback, matching or not, subscribes to ActiveRoute bus
 * events as sticky, so local changes are picked up only after initial server data has arrived.
 * close removes that subscription and resets the flag so a later callback subscribes again. Writes
 * go through the session's setActiveRoute.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.FeedListener;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudCommunicationException;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

@ParametersAreNonnullByDefault
class ActiveRouteSyncer extends NavCloudEntitySyncer<ActiveRoute> {

	private final FeedListener feedListener = new FeedListener.Base() {
		@Override
		public void onActiveRouteChanged(final AuthenticatedSession updatedSession,
				final ActiveRoute newActiveRoute) {
			AuthenticatedSession session = getSessionFromEventBus();
			if ((session == null) || !session.getProviderIdentifier().equals(updatedSession.getProviderIdentifier())
					|| !session.getPrincipalIdentifier().equals(updatedSession.getPrincipalIdentifier())) {
				getLogger().info("Ignoring activeRoute change because session is different or null");
			} else {
				onEntityFromStreamer(newActiveRoute);
			}
			// Locking on the bus object pairs this check-and-register with the unregister in
			// close, so the flag and the subscription stay consistent.
			synchronized (eventBus) {
				if (!initialServerDataReceived) {
					eventBus.registerSticky(eventBusActiveRouteListener);
					initialServerDataReceived = true;
				}
			}
		}
	};

	private final Object eventBusActiveRouteListener = new Object() {
		public void onEvent(final ActiveRoute activeRoute) {
			onEntityFromEventBus(activeRoute);
		}
	};

	@GuardedBy("eventBus")
	private volatile boolean initialServerDataReceived = false;

	ActiveRouteSyncer(final NavCloudClient client, final EventBus eventBus,
			final SingleThreadWithDequeExecutor singleThreadWithDequeExecutor) {
		super(client, eventBus, singleThreadWithDequeExecutor);
		// Construction requires an ActiveRoute already posted as sticky on the bus and throws
		// NullPointerException otherwise.
		Preconditions.checkNotNull(eventBus.getStickyEvent(ActiveRoute.class));
	}

	@Override
	public void close() throws IOException {
		synchronized (eventBus) {
			initialServerDataReceived = false;
			eventBus.unregister(eventBusActiveRouteListener);
		}
	}

	@Override
	protected ActiveRoute setEntity(final ActiveRoute entity) {
		AuthenticatedSession session = getSessionFromEventBus();
		ActiveRoute result;
		// With no session, nothing is sent and the caller gets the same entity back.
		if (session == null) {
			getLogger().warn("SetEntity called on syncer without active session, ignoring value and returning an unmodified value");
			result = entity;
		} else {
			result = session.setActiveRoute(entity);
		}
		return result;
	}

	@Override
	protected FeedListener getFeedListener() {
		return feedListener;
	}

    @Override
    protected boolean isStale(ActiveRoute activeRoute) {
        ActiveRoute currentActiveRoute = eventBus.getStickyEvent(ActiveRoute.class);
        boolean result = false;
        if (currentActiveRoute != null) {
            try {
                // The bus route's timestamp is corrected with the server time before comparing. If
                // no sticky route exists or fetching the server time fails, the route counts as
                // not stale.
                ActiveRoute correctedCurrentActiveRoute = currentActiveRoute.correctTimestamp(getClient().retrieveServerTimestamp());
                result = activeRoute.getTimeStamp().before(correctedCurrentActiveRoute.getTimeStamp());
            } catch (NavCloudCommunicationException ncce) {
                getLogger().warn("Retrieving server timestamp failed.", ncce);
            }
        }

        return result;
    }

    @Override
    protected boolean shouldBeIgnored(ActiveRoute entity) {
		return ActiveRoute.ROOT.equals(entity);
	}
}
