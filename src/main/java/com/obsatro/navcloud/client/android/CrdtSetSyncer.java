/*
 * Base for syncers that pass CRDT sets between the NavCloud feed and the event bus. Subclasses
 * assign feedListener and eventBusCrdtListener. Sets streamed for the matching session are passed
 * on, and the first streamed callback subscribes eventBusCrdtListener as sticky. postUpdate merges
 * an incoming set with the last one seen from NavCloud and posts that merged with the bus's sticky
 * value, but only when the update adds something. close unsubscribes, resets the flag and removes
 * the sticky value of crdtType.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.CrdtSet;
import com.obsatro.navcloud.client.FeedListener;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.domain.CrdtElementState;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;

@ParametersAreNonnullByDefault
abstract class CrdtSetSyncer<Entity, EntityState extends CrdtElementState<Entity, EntityState>, Crdt extends CrdtSet<Entity, EntityState, Crdt>>
		extends NavCloudEntitySyncer<Crdt> {

	@SuppressWarnings("null")
	protected FeedListener feedListener;
	@Nullable
	protected Object eventBusCrdtListener;
	private final Class<Crdt> crdtType;
	@GuardedBy("eventBus")
	private volatile boolean initialServerDataReceived = false;

	CrdtSetSyncer(final NavCloudClient client, final EventBus eventBus,
			final SingleThreadWithDequeExecutor singleThreadWithDequeExecutor,
			final Class<Crdt> crdtType) {

		super(client, eventBus, singleThreadWithDequeExecutor, new CrdtUpdateHelper());
		this.crdtType = crdtType;
	}

	@Override
	public void close() throws IOException {
		synchronized (eventBus) {
			if (null != eventBusCrdtListener) {
				eventBus.unregister(eventBusCrdtListener);
			}
			initialServerDataReceived = false;
			eventBus.removeStickyEvent(crdtType);
		}
	}

	@Override
	protected FeedListener getFeedListener() {
		return feedListener;
	}

	protected void onEntityFromStreamer(final AuthenticatedSession updatedSession, final Crdt entity) {
		AuthenticatedSession session = getSessionFromEventBus();
		if ((session == null) || !session.getProviderIdentifier().equals(updatedSession.getProviderIdentifier())
				|| !session.getPrincipalIdentifier().equals(updatedSession.getPrincipalIdentifier())) {
			getLogger().info("Ignoring entity change because session is different or null");
		} else {
			onEntityFromStreamer(entity);
		}
		synchronized (eventBus) {
			// If no bus listener is set yet, the flag stays false and registration waits for a
			// later callback.
			if (!initialServerDataReceived && null != eventBusCrdtListener) {
				eventBus.registerSticky(eventBusCrdtListener);
				initialServerDataReceived = true;
			}
		}
	}

	@Override
	void postUpdate(final Crdt updatedEntity) {
		Preconditions.checkNotNull(updatedEntity);
		// CrdtUpdateHelper's methods synchronize on the helper itself, so locking it makes this
		// read, merge and record sequence atomic with other updates.
		synchronized (updateHelper) {
			Crdt lastSeenFromNavCloud = updateHelper.getLastUpdate();
			Crdt lastSeenFromEventBus = eventBus.getStickyEvent(crdtType);
			// An empty diff against the last NavCloud value means nothing new arrived, so no bus
			// post happens.
			Crdt diff = updatedEntity.diff(lastSeenFromNavCloud);
			Logger logger = getLogger();
            if (!diff.isEmpty()) {
	            logger.info("New {}({}) received from NavCloud, updating event bus", updatedEntity.getClass(),
	                    diff.getElements().size());
				Crdt mergeResult = updatedEntity.merge(lastSeenFromNavCloud);
				// Records the union, so the next diff is taken against everything already seen
				// from NavCloud.
				updateHelper.assumeLastUpdate(mergeResult, true);
				// Merging in the bus's sticky value keeps elements that reached the bus by other
				// routes.
				eventBus.postSticky(mergeResult.merge(lastSeenFromEventBus));
			} else if (logger.isDebugEnabled()) {
				logger.debug("Suppressing unnecessary {} notification: {}", updatedEntity.getClass(), updatedEntity);
			}
		}
	}
}
