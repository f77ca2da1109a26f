/*
 * Base class that turns a subclass-supplied connected socket into a CommunicationDevice with a
 * guarded lifecycle. open() and restart() get the socket and start a reading thread that publishes
 * to an internal broadcaster. A passthrough subscription logs that data and forwards it to the
 * outside subscribers in mBroadcaster, and write() sends to the socket's output stream under its
 * own lock. When the link drops, the peer only moves to ERROR and notifies; disconnect() then
 * tears down and reconnects, while close() tears down without reconnecting.
 */
package com.obsatro.mydrive.communication.peers;

import com.google.common.base.Preconditions;
import com.obsatro.commons.exceptions.ApplinkParseException;
import com.obsatro.mydrive.communication.common.CommunicationReadingThread;
import com.obsatro.mydrive.communication.helpers.CommunicationBroadcaster;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.communication.interfaces.CommunicationDeviceException;
import com.obsatro.mydrive.communication.wrappers.CommunicationSocket;

import java.io.IOException;
import java.io.OutputStream;

import nl.sylevia.commons.logging.DataDumper;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "CommunicationPeer")
public abstract class CommunicationPeer implements CommunicationDevice {

	/**
	 * open() goes from INIT to OPENING to OPENED, and a lost link moves OPENED to ERROR. close()
	 * goes from OPENED or OPENING through CLOSING to CLOSED. restart() goes from OPENED or ERROR
	 * through CLOSING and CLOSED, then OPENING to OPENED. A failed open passes from OPENING
	 * through ERROR to CLOSED.
	 */
	private enum CommunicationPeerState {
		INIT,
		OPENING,
		OPENED,
		ERROR, // Awaiting restart
		CLOSING, // Shutting down
		CLOSED
	}

	private CommunicationSocket mSocket;
	private CommunicationReadingThread mReadingThread;
	private OutputStream mWriteStream;
	/**
	 * Outside subscribers. This broadcaster is never cleared, so subscriptions survive restarts.
	 */
	private final CommunicationBroadcaster mBroadcaster = new CommunicationBroadcaster();
	/**
	 * Internal broadcaster fed by the reading thread. disconnectSocket empties it, and
	 * manageStreams resubscribes the passthrough for each new connection.
	 */
	private final CommunicationBroadcaster mReadBroadcaster = new CommunicationBroadcaster();
	/**
	 * Guards mWriteStream so write() never uses a stream that disconnectSocket is nulling.
	 */
	private final Object mWriteStreamSynchronizor = new Object();
	/**
	 * Serializes teardown state changes among close, restart, communicationFatalError and
	 * unexpectedDisconnect.
	 */
	private final Object closeMutex = new Object();
	private CommunicationPeerState mState = CommunicationPeerState.INIT;
	/**
	 * Bridges reading-thread events to mBroadcaster: received data is logged and forwarded, and a
	 * closed read side becomes unexpectedDisconnect. During deliberate teardown disconnectSocket
	 * also fires connectionClosed here, but the state is then CLOSING or ERROR, so nothing
	 * happens. The lock is reentrant, so the thread already holding closeMutex does not deadlock.
	 */
	private final CommunicationSubscription mReaderPassthroughSubscription = new EmptyCommunicationSubscription() {
		@Override
		public void dataReceived(byte[] data) throws ApplinkParseException {
			DataDumper.log(Logger.LogLevel.d, "CommunicationPeer received:", data);
			mBroadcaster.dataReceived(data);
		}

		@Override
		public void connectionClosed() {
			unexpectedDisconnect();
		}
	};
	/**
	 * Handed to every reading thread this peer creates.
	 */
	private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

	public CommunicationPeer(Thread.UncaughtExceptionHandler exceptionHandler) {
		mUncaughtExceptionHandler = exceptionHandler;
	}

	/**
	 * Allowed from any state except OPENED. The state becomes OPENED before connectionOpened, so
	 * subscribers that write from that callback pass isConnected. The reading thread is started
	 * only after subscribers have been told.
	 */
	@Override
	public final void open() {

		Preconditions.checkState(!isConnected());
		try {
			Logger.d("Opening connection");
			mState = CommunicationPeerState.OPENING;
			connectAndHandleException();
			manageStreams();
			mState = CommunicationPeerState.OPENED;
			mBroadcaster.connectionOpened();
			mReadingThread.startThreadAndWait();

			Logger.d("ConnectionOpened");
		} catch (CommunicationDeviceException e) {
			Logger.e(e, "Could not open Device. CommunicationPeer will stop working");
			communicationFatalError(e);
		}
	}

	/**
	 * Acts only while OPENING; if close() already moved the state on, the failure is dropped.
	 * Subscribers hear noLongerWorking and then connectionClosed before the socket and peer are
	 * released.
	 */
	private void communicationFatalError(CommunicationDeviceException e) {
		// only applies while opening
		synchronized(closeMutex) {
			if (mState == CommunicationPeerState.OPENING) {
				mState = CommunicationPeerState.ERROR;
				mBroadcaster.communicationDeviceNoLongerWorking(e);
				mBroadcaster.connectionClosed();
				disconnectSocket();
				stopPeer();
				mState = CommunicationPeerState.CLOSED;
			}
		}
	}

	/**
	 * May block until a connection exists; a null return counts as a connect failure.
	 */
	protected abstract CommunicationSocket getConnectedSocket() throws IOException, InterruptedException;

	/**
	 * Wraps both checked exceptions and the null case into CommunicationDeviceException, so open
	 * and restart handle a single type.
	 */
	private void connectAndHandleException() throws CommunicationDeviceException {
		try {
			Logger.d("Getting connected socket");
			mSocket = getConnectedSocket();
			Logger.d("Got connected socket " + mSocket);
		} catch (InterruptedException | IOException e) {
			throw new CommunicationDeviceException("Exception connecting", e);
		}
		if (mSocket == null) {
			throw new CommunicationDeviceException("Exception connecting");
		}
	}

	/**
	 * Here disconnect means tear down and reconnect; it acts only in OPENED or ERROR.
	 */
	@Override
	public void disconnect() {
		restart();
	}

	/**
	 * Called after the socket is closed, under closeMutex, on every teardown path.
	 */
	protected abstract void stopPeer();

	/**
	 * The broadcaster's set ignores a repeat subscribe of the passthrough, so restarts do not
	 * duplicate it.
	 */
	private void manageStreams() throws CommunicationDeviceException {
		try {
			mReadBroadcaster.subscribe(mReaderPassthroughSubscription);
			mReadingThread = new CommunicationReadingThread(mSocket.getInputStream(), mReadBroadcaster, mUncaughtExceptionHandler);
			synchronized(mWriteStreamSynchronizor) {
				mWriteStream = mSocket.getOutputStream();
			}
		} catch (IOException ioe) {
			throw new CommunicationDeviceException("Could not get inputstream or outputstream for device", ioe);
		}
	}

	/**
	 * The first state check skips locking when there is nothing to close. The second check repeats
	 * it under the lock, because another thread may have changed the state. INIT, ERROR and CLOSED
	 * peers are left as they are.
	 */
	@Override
	public void close() {
		if (mState == CommunicationPeerState.OPENED || mState == CommunicationPeerState.OPENING) {
			synchronized (closeMutex) {
				if (mState == CommunicationPeerState.OPENED || mState == CommunicationPeerState.OPENING) {
					mState = CommunicationPeerState.CLOSING;
					mBroadcaster.connectionClosed();
					disconnectSocket();
					stopPeer();
					mState = CommunicationPeerState.CLOSED;
				}
			}
		}
	}

	protected boolean isConnected() {
		return mState == CommunicationPeerState.OPENED;
	}

	/**
	 * The write stream is dropped first so concurrent writes stop. Then the socket closes, read
	 * subscribers are told and removed, and the reading thread is stopped.
	 */
	private void disconnectSocket() {
		try {
			Logger.d("Closing connected socket");
			synchronized (mWriteStreamSynchronizor) {
				mWriteStream = null;
			}
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
			mReadBroadcaster.connectionClosed();
			mReadBroadcaster.unsubscribeAll();
			if (mReadingThread != null) {
				mReadingThread.stop();
				mReadingThread = null;
			}
		} catch (IOException e) {
			Logger.e(e, "Exception closing socket: %s", e.getMessage());
		}
	}

	/**
	 * Teardown runs under closeMutex, and reconnection runs outside it. A failed reconnect leaves
	 * the state at OPENING, which lets communicationFatalError report the failure and settle in
	 * CLOSED.
	 */
	private void restart() {
		if (mState == CommunicationPeerState.OPENED || mState == CommunicationPeerState.ERROR) {
			synchronized (closeMutex) {
				Logger.d("Restarting");
				if (mState == CommunicationPeerState.OPENED || mState == CommunicationPeerState.ERROR) {
					mState = CommunicationPeerState.CLOSING;
					mBroadcaster.connectionClosed();
					disconnectSocket();
					stopPeer();
					mState = CommunicationPeerState.CLOSED;
					Logger.d("Stopped for restart");
				}
			}
			try {
				mState = CommunicationPeerState.OPENING;
				connectAndHandleException();
				manageStreams();
				mState = CommunicationPeerState.OPENED;
				mBroadcaster.connectionOpened();
				mReadingThread.startThreadAndWait();
				Logger.d("Started for restart");
			} catch (CommunicationDeviceException e) {
				Logger.e("Could not open Device for restart. CommunicationPeer will stop working");
				communicationFatalError(e);
			}
			Logger.d("Restart finished");
		} // else nothing to do
	}

	/**
	 * Goes to mBroadcaster, so the subscription persists across restarts.
	 */
	@Override
	public final void subscribe(CommunicationSubscription subscription) {
		mBroadcaster.subscribe(subscription);
	}

	@Override
	public final void unsubscribe(CommunicationSubscription subscription) {
		mBroadcaster.unsubscribe(subscription);
	}

	/**
	 * Null data is logged and ignored, and data written while not OPENED is dropped silently. A
	 * 10-byte write reports dataWritten(10), while a failing write reports dataWritten(0) and
	 * marks the link lost.
	 */
	@Override
	public final void write(byte[] data) {
		if (data == null) {
			Logger.w("CommunicationPeer.write(data): data is null.");
			return;
		}
		if (isConnected()) {
			DataDumper.log(Logger.LogLevel.d, "CommunicationPeer writing:", data);
			try {
				synchronized (mWriteStreamSynchronizor) {
					if (mWriteStream != null) {
						mWriteStream.write(data);
						mBroadcaster.dataWritten(data.length);
					}
				}
			} catch (IOException e) {
				Logger.e("Could not write data to socket. Closing connection.");
				mBroadcaster.dataWritten(0);
				unexpectedDisconnect();
			}
		}
	}

	/**
	 * Only OPENED moves to ERROR, so repeated reports notify once. The socket stays open, and
	 * disconnect() accepts ERROR and restarts the peer.
	 */
	private void unexpectedDisconnect() {
		synchronized (closeMutex) {
			if (mState == CommunicationPeerState.OPENED) {
				Logger.w("Connection has been lost unexpectedly. Let peer's owner to restart it.");
				mState = CommunicationPeerState.ERROR;
				mBroadcaster.connectionClosed();
			}
		}
	}
}
