package com.obsatro.mydrive.customtabs;

import android.support.customtabs.CustomTabsClient;

/**
 * Receives connect and disconnect events for a Custom Tabs service.
 */
public interface ServiceConnectionCallback {
	/**
	 * Called when the service is connected.
	 * @param client    a CustomTabsClient
	 */
	void onServiceConnected(final CustomTabsClient client);
	/**
	 * Called when the service is disconnected.
	 */
	void onServiceDisconnected();
}
