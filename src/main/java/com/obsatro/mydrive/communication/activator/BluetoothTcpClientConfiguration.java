/*
 * Immutable host and port pair, set once in the constructor and read back through the two getters.
 */
package com.obsatro.mydrive.communication.activator;

public class BluetoothTcpClientConfiguration {

	private final String mHost;
	private final int mPort;

	public BluetoothTcpClientConfiguration(String host, int port) {
		mHost = host;
		mPort = port;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}
}
