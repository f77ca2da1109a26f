package com.obsatro.mydrive.communication.helpers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.obsatro.commons.exceptions.ApplinkParseException;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice.CommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDeviceException;

import java.util.Collection;

/**
 * The {@code CommunicationBroadcaster} is meant to broadcast communication events from
 * a communication device to multiple other interested parties.<br>
 * Registered {@link CommunicationSubscription}s will be notified when:<br>
 * * A new connection opens.<br>
 * * The connection is closed.<br>
 * * Data has been written to the communication device.<br>
 * * Data has been received from the communication device.
 * <p>
 * Subscriptions are invoked in the sequence set by the implemented
 * collection type.
 */
public class CommunicationBroadcaster implements CommunicationSubscription {

	/**
	 * Concurrent set: subscribing twice has no effect, notification order is unspecified, and
	 * subscribers may be added or removed from other threads during a broadcast.
	 */
	private final Collection<CommunicationSubscription> mSubscribers = Sets
			.newConcurrentHashSet();

	/**
	 * @param subscriber {@code CommunicationSubscription} that should start to
	 *                   receive communication events.
	 */
	public void subscribe(CommunicationSubscription subscriber) {
		// Null is rejected with IllegalArgumentException rather than stored.
		Preconditions.checkArgument(subscriber != null,
				"Subscriber may not be null");
		mSubscribers.add(subscriber);
	}

	/**
	 * @param subscriber {@code CommunicationSubscription} that should no longer receive
	 *                   communication events.
	 */
	public void unsubscribe(CommunicationSubscription subscriber) {
		Preconditions.checkArgument(subscriber != null,
				"Subscriber may not be null");
		mSubscribers.remove(subscriber);
	}

	@Override
	public void connectionOpened() {
		// Iterates a snapshot, so a subscriber added or removed during this event is only affected
		// from the next event on.
		for (CommunicationSubscription subscriber : copySubscriptionCollection())
		{
			subscriber.connectionOpened();
		}
	}

	/**
	 * Creates a copy of the subscriptions and converts {@link Collection} to
	 * an array of {@link com.obsatro.mydrive.communication.interfaces.CommunicationDevice.CommunicationSubscription}
	 * to make sure iterations do not break in case a new subscriber
	 * gets added or removed while iterating.
	 *
	 * @return Array of {@link com.obsatro.mydrive.communication.interfaces.CommunicationDevice.CommunicationSubscription}
	 */
	private CommunicationSubscription[] copySubscriptionCollection()
	{
		return mSubscribers.toArray(new CommunicationSubscription[0]);
	}

	@Override
	public void connectionClosed() {
		for (CommunicationSubscription subscriber : copySubscriptionCollection())
		{
			subscriber.connectionClosed();
		}
	}

	@Override
	public void dataWritten(int nrOfBytesWritten) {
		for (CommunicationSubscription subscriber : copySubscriptionCollection())
		{
			subscriber.dataWritten(nrOfBytesWritten);
		}
	}

	@Override
	public void dataReceived(byte[] data) throws ApplinkParseException {
		for (CommunicationSubscription subscriber : copySubscriptionCollection())
		{
			// An ApplinkParseException from one subscriber stops delivery to the rest of the
			// snapshot and propagates to the caller.
			subscriber.dataReceived(data);
		}
	}

	/**
	 * Events already being broadcast still reach the snapshot taken before the clear.
	 */
	public void unsubscribeAll() {
		mSubscribers.clear();
	}

	@Override
	public void communicationDeviceNoLongerWorking(CommunicationDeviceException fatalException) {
		for (CommunicationSubscription subscriber : copySubscriptionCollection())
		{
			subscriber.communicationDeviceNoLongerWorking(fatalException);
		}
	}

}
