/*
 * Immutable holder for a file descriptor path, set at construction and returned unchanged by
 * getFilePath.
 */
package com.obsatro.mydrive.communication.interfaces;

public class BluetoothFileDescriptorConfiguration {

	private final String mFilePath;

	public BluetoothFileDescriptorConfiguration(String fileDescriptorPath) {
		mFilePath = fileDescriptorPath;
	}

	public String getFilePath() {
		return mFilePath;
	}
}
