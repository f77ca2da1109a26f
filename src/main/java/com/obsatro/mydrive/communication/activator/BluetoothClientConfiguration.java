/*
 * Holds the device name that BluetoothClientActivator matches against paired devices; null means
 * any device.
 */
package com.obsatro.mydrive.communication.activator;

public class BluetoothClientConfiguration {

	private final String mDeviceName;

	public BluetoothClientConfiguration(String deviceName) {
		mDeviceName = deviceName;
	}

	public String getDeviceName() {
		return mDeviceName;
	}
}
