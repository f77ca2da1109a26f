/*
 * Server peer that accepts one incoming RFCOMM connection per open or restart on the name and UUID
 * service record. Listening sockets are created lazily on the first getConnectedSocket and reused
 * until stopPeer closes them, so later restarts accept on the same listener. A second listener on
 * the listen name and UUID is opened and closed alongside it.
 */
package com.obsatro.mydrive.communication.peers;

import android.bluetooth.BluetoothServerSocket;

import com.obsatro.mydrive.communication.helpers.BluetoothAdapterWrapper;
import com.obsatro.mydrive.communication.wrappers.BluetoothSocketWrapper;

import java.io.IOException;
import java.util.UUID;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "BluetoothSingleConnectionSPPServer")
public class BluetoothSingleConnectionSPPServer extends CommunicationPeer {
	private BluetoothServerSocket mListenOnlySocket;
	private BluetoothServerSocket mServerSocket;
	/**
	 * True from startListening until stopListening, and it decides whether getConnectedSocket must
	 * create listeners.
	 */
	private boolean isListening = false;
	private final BluetoothAdapterWrapper mAdapter;
	private final String mName;
	private final UUID mUuid;
	private final String mListenName;
	private final UUID mListenUuid;

	public BluetoothSingleConnectionSPPServer(Thread.UncaughtExceptionHandler exceptionHandler, String name, UUID uuid, String listenName, UUID listenUuid,
											  BluetoothAdapterWrapper adapter) {
		super(exceptionHandler);
		mAdapter = adapter;
		mName = name;
		mUuid = uuid;

		mListenName = listenName;
		mListenUuid = listenUuid;
	}

	/**
	 * accept() blocks until a client connects. Closing mServerSocket from stopPeer on another
	 * thread makes it throw IOException, which ends the pending open as a failure.
	 */
	@Override
	protected BluetoothSocketWrapper getConnectedSocket() throws IOException {
		if (!isListening()) {
			startListening();
		}
		return new BluetoothSocketWrapper(mServerSocket.accept());
	}

	@Override
	protected void stopPeer() {
		if (isListening()) {
			stopListening();
		}
	}

	private boolean isListening() {
		return isListening;
	}

	/**
	 * Both listeners are registered here; stopListening leaves the fields pointing at closed
	 * sockets, which the next call replaces.
	 */
	private void startListening() throws IOException {
		isListening = true;
		mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(mName, mUuid);
		mListenOnlySocket = mAdapter.listenUsingRfcommWithServiceRecord(mListenName, mListenUuid);
	}

	/**
	 * Each socket is closed on its own, so a failure closing one still lets the other close;
	 * errors are only logged.
	 */
	private void stopListening() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Logger.w(e, "Error closing mCommunication server socket; ignoring.");
			}
		}

		if (mListenOnlySocket != null) {
			try {
				mListenOnlySocket.close();
			} catch (IOException e) {
				Logger.w(e, "Error closing mCommunication server socket; ignoring.");
			}
		}

		isListening = false;
	}
}
