package com.obsatro.mydrive.communication.interfaces;

import com.obsatro.commons.exceptions.ApplinkParseException;

/**
 * Lifecycle: open, then write while connected, then close. Disconnect drops the link and lets the
 * peer reconnect. Events reach subscribers through CommunicationSubscription callbacks, and
 * dataReceived may throw ApplinkParseException back to the device.
 */
public interface CommunicationDevice {
	/**
	 * Call prior to using the instance. Enables the device and initiates the
	 * connection(s), if applicable. When a connection is established a
	 * onConnectionOpened is sent to {@link CommunicationSubscription}s.
	 */
	void open();

	/**
	 * Disconnects socket from peer
	 * causes a restart in the peer
	 */
	void disconnect();

	/**
	 * Call when there is no need to keep the connection(s) and device open. The
	 * onConnectionClosed message is sent to {@link CommunicationSubscription}s when the device has shut
	 * down its operations.
	 */
	void close();

	/**
	 * @param subscriber {@link CommunicationSubscription} to start subscribe.
	 */
	void subscribe(CommunicationSubscription subscriber);

	/**
	 * @param subscriber {@link CommunicationSubscription} to unsubscribe.
	 */
	void unsubscribe(CommunicationSubscription subscriber);

	/**
	 * Writes data to the output stream of the connected sockets. Note: the overall
	 * performance will typically be better when writing longer byte arrays. So
	 * buffering before calling this method is recommended.
	 *
	 * @param data Bytes to write to the output stream
	 */
	void write(byte[] data);

	/**
	 * Interface providing subscription to {@link CommunicationDevice} events.
	 */
	interface CommunicationSubscription {
		/**
		 * Called when a successful connection has been established.
		 */
		void connectionOpened();

		/**
		 * Called when the connection has been closed. This does not imply a normal
		 * shutdown of connections and such. This interface merely communicates that there
		 * is something wrong with the communication. The user may choose to restart
		 * the connection(s).
		 */
		void connectionClosed();

		/**
		 * @param nrOfBytesWritten nr of bytes written over the {@code CommunicationDevice}
		 */
		void dataWritten(int nrOfBytesWritten);

		/**
		 * @param data that was received over the {@link CommunicationDevice}
		 */
		void dataReceived(byte[] data) throws ApplinkParseException;

		/**
		 * In cases {@link CommunicationDevice} is deemed no longer functional
		 * it has stopped working for all those in subscribers.
		 *
		 * @param fatalException
		 */
		void communicationDeviceNoLongerWorking(CommunicationDeviceException fatalException);

	}
}
