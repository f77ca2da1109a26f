/*
 * Wraps one TCP connection as a small state machine that hands all real I/O to the shared
 * TcpServiceImpl and relays the service's callbacks to one TcpSocketListener. Server sockets start
 * in SERVER_ACCEPT_NEW_SOCKET and become OPEN in setListener. Client sockets go from
 * CLIENT_CREATED to CLIENT_OPENING, then setSocketChannel, then openCompleted. The listener hears
 * about data, write progress and close only while the state is OPEN, or on the first move to
 * CLOSED. The socket also holds a timer slot, a pending-buffer list and a flow-control window that
 * the service reads and updates.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpSocket;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "TcpSocketImpl")
class TcpSocketImpl implements TcpSocket {
	/**
	 * Shared by all instances; incrementAndGet makes the first socket's id 1, and each later
	 * socket gets the next number.
	 */
	private static final AtomicInteger ID_COUNTER = new AtomicInteger();
	private final List<ByteBuffer> mPendingData = new LinkedList<>();
	private TimerList.TimerTask mTimerTask = null;
	/**
	 * Starts at the configured window size; the setter rejects negative values, and volatile makes
	 * each write visible to other threads.
	 */
	private volatile int mWindowSizeRemaining = TcpConfig.getFlowControlWindowSize();
	private final Integer mId = ID_COUNTER.incrementAndGet();
	private final TcpServiceImpl mTcpService;
	private final Object mStateLock = new Object();
	/**
	 * Only the moves to CLOSED take mStateLock; the other transitions are plain check-then-set
	 * steps on this volatile field.
	 */
	private volatile State mState = State.INIT;
	private volatile TcpSocketListener mListener;
	private SocketChannel mSocketChannel;

	/**
	 * Server side: the channel is already accepted, so no data is delivered until setListener
	 * moves the socket to OPEN.
	 */
	public TcpSocketImpl(SocketChannel socketChannel, TcpServiceImpl tcpService) {
		mSocketChannel = socketChannel;
		mTcpService = tcpService;
		mState = State.SERVER_ACCEPT_NEW_SOCKET;
		mListener = null;
	}

	/**
	 * Client side: there is no channel yet; setSocketChannel supplies it while the socket is
	 * CLIENT_OPENING.
	 */
	public TcpSocketImpl(TcpServiceImpl tcpService) {
		mTcpService = tcpService;
		mState = State.CLIENT_CREATED;
		mListener = null;
	}

	@Override
	public void openTcpConnectionTo(String host, int port, TcpSocketListener tcpSocketListener) {
		// Only a fresh client socket may open; any later call is logged and ignored.
		if (mState == State.CLIENT_CREATED) {
			mState = State.CLIENT_OPENING;
			mListener = tcpSocketListener;
			mTcpService.openTcpConnectionTo(host, port, this);
		} else
			Logger.e("openTcpConnectionTo called in wrong state");
	}

	@Override
	public void setListener(TcpSocketListener tcpSocketListener) {
		if (mState == State.SERVER_ACCEPT_NEW_SOCKET) {
			if (mListener != null) throw new IllegalStateException("Only one listener can be set");

			// The listener is set before the service is told to start reading, so
			// processDataFromSocket always finds it.
			mState = State.OPEN;
			mListener = tcpSocketListener;
			mTcpService.listenerIsReadyForReading(this);

		} else Logger.e("setListener called in wrong state");
	}

	@Override
	public void write(byte[] b) {
		// Writes to a closed socket are dropped before the null check, and an empty array returns
		// without posting anything.
		if (mState == State.CLOSED) return;
		if (b == null) throw new IllegalStateException("Invalid input parameter: b==null");
		if (b.length == 0) return;

		if (mState == State.OPEN) { 
			mTcpService.postRequestToSendData(this, b);
		} else Logger.e("write called in wrong state");
	}

	@Override
	public void dataWritten(int nrOfBytes) {
		if (mState != State.OPEN) return;
		// The acknowledgement goes to the service only when flow control is on; otherwise it is
		// dropped.
		if (TcpConfig.isFlowControlActive()) mTcpService.postDataWritten(this, nrOfBytes);
	}

	@Override
	public void close() {
		State currentState = State.INIT;

		// The lock makes test-and-set atomic, so if close is called twice, only the first call
		// posts a close request.
		synchronized (mStateLock) {
			currentState = mState;
			if (mState == State.CLOSED) {
				return;
			} else {
				mState = State.CLOSED;
			}
		}

		if (currentState != State.CLOSED) {
			// A client socket closed before it got a channel is only marked CLOSED.
			if (mSocketChannel != null) {
				mTcpService.postRequestClose(this);
			}
		}
	}


	void setTimer(TimerList.TimerTask timerTask) {
		mTimerTask = timerTask;
	}

	TimerList.TimerTask getTimer() {
		return mTimerTask;
	}

	/**
	 * Hands the timer to the caller and clears the slot, so two callers cannot both take it.
	 */
	TimerList.TimerTask getAndClearTimer() {
		TimerList.TimerTask temp = mTimerTask;
		mTimerTask = null;
		return temp;
	}

	public int getWindowSizeRemaining() {
		return mWindowSizeRemaining;
	}

	public void setWindowSizeRemaining(int windowSizeRemaining) {
		if (windowSizeRemaining < 0) {
			throw new IllegalArgumentException("windowSizeRemaining is negative: " + windowSizeRemaining);
		}
		mWindowSizeRemaining = windowSizeRemaining;
	}

	Integer getId() {
		return mId;
	}

	void setSocketChannel(SocketChannel socketChannel) {
		if (mState == State.CLIENT_OPENING) {
			mSocketChannel = socketChannel;
		} else Logger.e("setSocketChannel called in wrong state");
	}

	void socketHasClosed() {
		boolean informListener = false;
		synchronized(mStateLock) {
			// When close() already set CLOSED, the listener is not told about a close it asked
			// for.
			if (mState != State.CLOSED) { // do not inform listener twice
				informListener = true;
			}

			mPendingData.clear();
			mState = State.CLOSED;
		}

		// The callback runs outside the lock, so the listener may call back into this socket.
		if (informListener) mListener.closed();
	}

	/**
	 * Used when the socket was closed forcefully.
	 * For forced closes the listener is not informed; it is cleared so it
	 * won't be informed anymore.
	 * mSocketChannel is kept.
	 */
	void forcedClosed() {
		synchronized(mStateLock) {
			mPendingData.clear();
			mState = State.CLOSED;
			mListener = null;
		}
	}

	boolean isClosed() {
		return mState == State.CLOSED;
	}

	void openCompleted() {
		// An open that finishes after close() is ignored; otherwise the listener gets the
		// channel's local address and port.
		if (mState == State.CLOSED) return;
		
		if (mState == State.CLIENT_OPENING) {
			mState = State.OPEN;
			Socket socket = mSocketChannel.socket();
			InetAddress inetAddres = socket.getLocalAddress();
			int port = socket.getLocalPort();
			mListener.openCompleted(inetAddres, port);
		}
	}

	void dataWrittenToSocket(int nrOfBytesWritten) {
		if (mState == State.OPEN) mListener.dataWritten(nrOfBytesWritten);
	}

	void processDataFromSocket(byte[] b) {
		if (mState == State.OPEN) mListener.process(b);
	}

	SocketChannel getSocketChannel() {
		return mSocketChannel;
	}

	/**
	 * Returns the live list, which socketHasClosed and forcedClosed clear under mStateLock.
	 */
	List<ByteBuffer> getPendingData() {
		return mPendingData;
	}

	private enum State {
		INIT,
		SERVER_ACCEPT_NEW_SOCKET,
		CLIENT_CREATED,
		CLIENT_OPENING,
		OPEN,
		CLOSED
	}
}
