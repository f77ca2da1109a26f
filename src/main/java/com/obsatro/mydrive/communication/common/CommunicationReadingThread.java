/*
 * Reads an InputStream on a dedicated thread in chunks of up to 16384 bytes and passes a copy of
 * each chunk to the broadcaster's dataReceived. Reading ends on end of stream, an interrupt, or an
 * IOException. On that exit the broadcaster's connectionClosed is called and the ConditionVariable
 * is opened. stop interrupts the thread and waits up to ten seconds on that variable.
 */
package com.obsatro.mydrive.communication.common;

import android.os.ConditionVariable;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.communication.helpers.CommunicationBroadcaster;
import com.obsatro.mydrive.communication.interfaces.CommunicationDeviceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "ReadingThread")
public class CommunicationReadingThread {

	/**
	 * Starts closed, and is opened by the reading thread when it finishes; stopThread blocks on
	 * it.
	 */
	private final ConditionVariable mThreadSyncObject = new ConditionVariable(false);
	private final InputStream mInputStream;
	private final CommunicationBroadcaster mBroadcaster;
	private final Thread mThread;

	public CommunicationReadingThread(final InputStream inputStream,
	                                  final CommunicationBroadcaster broadcaster,
	                                  final Thread.UncaughtExceptionHandler uncaughtExceptionHandler)
			throws CommunicationDeviceException {
		// Guava Preconditions throw IllegalArgumentException for a null stream or broadcaster.
		Preconditions.checkArgument(inputStream != null);
		Preconditions.checkArgument(broadcaster != null);
		mInputStream = inputStream;
		mBroadcaster = broadcaster;
		mThread = createThread(uncaughtExceptionHandler);
	}

	private Thread createThread(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		final ReadingThread readingThread = new ReadingThread();
		// The handler is attached before start, so unchecked exceptions from the read loop or from
		// broadcaster callbacks reach it.
		readingThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		return readingThread;
	}

	/**
	 * Starts the thread and returns at once. A Thread can be started only once, so a second call
	 * throws IllegalThreadStateException.
	 */
	public void startThreadAndWait() {
		Logger.v("Starting reading thread");
		mThread.start();
		Logger.v("Suppose reading thread is started");
	}

	public void stop() {
		// Holding the lock makes concurrent stop calls run one after another.
		synchronized (mThreadSyncObject) {
			if (threadIsRunning()) {
				stopThread();
			}
		}
	}

	private void stopThread() {
		Logger.d("requesting thread interrupt");
		mThread.interrupt();

		// block returns false when ten seconds pass without the reading thread opening the
		// condition.
		if (!mThreadSyncObject.block(TimeUnit.SECONDS.toMillis(10))) {
			Logger.w(
					"Interrupted while waiting until ReadingThread was stopped. Currently, there is no guarantee that the thread has been stopped");
		}
	}

	private boolean threadIsRunning() {
		// Running is judged by the interrupt flag rather than isAlive.
		return mThread != null && !mThread.isInterrupted();
	}

	@Log(tag = "ReadingThread")
	private class ReadingThread extends Thread {
		/**
		 * Each read returns at most this many bytes, so one dataReceived call carries at most
		 * 16384 bytes.
		 */
		private static final int BUFFER_SIZE = 16384;
		private final byte[] mReadbuffer = new byte[BUFFER_SIZE];

		public ReadingThread() {
			setName("ReadingThread");
		}

		@Override
		public void run() {
			signalThreadIsStarted();
			executeThreadLogic();
			// Reached after the loop ends by interrupt, end of stream or IOException. An unchecked
			// exception skips it and goes to the uncaught handler instead.
			signalThreadStopping();
		}

		private void executeThreadLogic() {
			try {
				readUntilInterrupted();
			} catch (InterruptedException e) {
				Logger.w("Interrupted while reading data, will stop reading.");
			} catch (IOException e) {
				Logger.w("Received exception while reading data, will stop reading.");
			}
		}

		private void readUntilInterrupted() throws InterruptedException, IOException {
			Logger.d("readUntilInterrupted, interrupted=%b", isInterrupted());

			// The flag is tested only between reads, so an interrupt takes effect once the current
			// read returns or throws.
			while (!isInterrupted()) {
				readAndBroadcast();
			}
		}

		private void readAndBroadcast() throws IOException {
			final byte[] data = readData();
			if (data != null) {
				mBroadcaster.dataReceived(data);
			} else {
				Logger.d("interrupting from readAndBroadcast()");
				// End of stream sets the interrupt flag itself, so the loop exits on its next
				// test.
				interrupt();
			}
		}

		private void signalThreadStopping() {
			// connectionClosed is sent before the condition opens, so listeners are notified
			// before a waiting stop can return.
			mBroadcaster.connectionClosed();
			synchronized (mThreadSyncObject) {
				mThreadSyncObject.open();
			}
		}

		private byte[] readData() throws IOException {
			final int bytesRead = mInputStream.read(mReadbuffer);
			// read returns -1 only at end of stream; a read of zero bytes produces an empty array.
			if (bytesRead == -1) {
				// Lost connection, and signal completion
				return null;
			}
			// Make a copy to pass on
			return arrayCopy(bytesRead);
		}

		/**
		 * The shared buffer is reused by the next read, so each chunk is copied first. For
		 * example, 5 bytes read give a new 5-byte array.
		 */
		private byte[] arrayCopy(final int bytesRead) {
			final byte[] dataRead;
			dataRead = new byte[bytesRead];
			System.arraycopy(mReadbuffer, 0, dataRead, 0, bytesRead);
			return dataRead;
		}

		private void signalThreadIsStarted() {
			// Let other threads run before reading starts
			Thread.yield();
		}
	}
}
