/*
 * Client peer that connects out to a remote device's RFCOMM service by UUID and hands the
 * connected socket to CommunicationPeer, which owns streams, state and teardown. Each open or
 * restart creates a fresh socket.
 */
package com.obsatro.mydrive.communication.peers;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.helpers.BluetoothDeviceWrapper;
import com.obsatro.mydrive.communication.wrappers.BluetoothSocketWrapper;
import com.obsatro.mydrive.communication.wrappers.CommunicationSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothSPPClient extends CommunicationPeer {
	final private BluetoothDeviceWrapper mServer;
	private final Communication mCommunication;
	private final UUID mUuid;

	public BluetoothSPPClient(Thread.UncaughtExceptionHandler exceptionHandler, BluetoothDeviceWrapper server, UUID uuid) {
		super(exceptionHandler);
		Preconditions.checkArgument(server != null);
		mServer = server;
		mUuid = uuid;
		mCommunication = new Communication();
	}

	@Override
	protected final CommunicationSocket getConnectedSocket() throws IOException {
		return connect(mServer, mUuid);
	}
	
	/**
	 * Discovery is cancelled first, because an ongoing scan slows RFCOMM connects. On a failed
	 * connect the socket is closed, ignoring close errors, and the original exception is rethrown
	 * so no half-open socket is returned.
	 */
	private BluetoothSocketWrapper connect(BluetoothDeviceWrapper server, UUID uuid) throws IOException {
		mCommunication.bluetoothUtils().getAdapter().cancelDiscovery();
		BluetoothSocketWrapper socket = mServer.createRfcommSocketToServiceRecord(uuid);
		try {
			socket.connect();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
			throw e;
		}
		return socket;
	}

	/**
	 * Nothing extra to release here, because CommunicationPeer closes the socket itself.
	 */
	@Override protected void stopPeer() {
	}

}
