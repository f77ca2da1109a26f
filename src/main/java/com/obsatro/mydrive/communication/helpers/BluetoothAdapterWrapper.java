/*
 * Holds a BluetoothAdapter and passes RFCOMM listening-socket creation straight to it, including
 * any IOException it throws.
 */
package com.obsatro.mydrive.communication.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothAdapterWrapper {
	private final BluetoothAdapter mAdapter;
	
	public BluetoothAdapterWrapper(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	public BluetoothServerSocket listenUsingRfcommWithServiceRecord(String serviceName, UUID uuid) throws IOException {
		return mAdapter.listenUsingRfcommWithServiceRecord(serviceName, uuid);
	}
}
