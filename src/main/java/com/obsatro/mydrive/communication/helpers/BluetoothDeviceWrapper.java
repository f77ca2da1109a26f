/*
 * Holds a BluetoothDevice and creates RFCOMM client sockets to a service UUID on it. Each socket
 * is returned wrapped in a BluetoothSocketWrapper, and creation errors propagate as IOException.
 */
package com.obsatro.mydrive.communication.helpers;

import android.bluetooth.BluetoothDevice;

import com.obsatro.mydrive.communication.wrappers.BluetoothSocketWrapper;

import java.io.IOException;
import java.util.UUID;

public class BluetoothDeviceWrapper {
	private final BluetoothDevice mDevice;

	public BluetoothDeviceWrapper(BluetoothDevice device) {
		mDevice = device;
	}

	public BluetoothSocketWrapper createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return new BluetoothSocketWrapper(mDevice.createRfcommSocketToServiceRecord(uuid));
	}
}
