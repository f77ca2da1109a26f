/*
 * Sticky bus value that ConnectionStateMonitor posts and the sync managers read.
 */
package com.obsatro.navcloud.client.android;

public enum ConnectionState {
	CONNECTED,
	DISCONNECTED,
	;
}
