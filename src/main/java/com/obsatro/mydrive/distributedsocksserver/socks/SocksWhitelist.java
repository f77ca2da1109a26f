/*
 * Decides whether a SOCKS destination host and port may be connected to, using a fixed set of
 * hosts plus a domain suffix.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import java.util.HashMap;
import java.util.Map;

public class SocksWhitelist {

	private final Map<String, Integer> mAllowedHosts;
	private static final String HOSTNAME_SUFFIX = ".obsatro.com";

	public SocksWhitelist() {
		mAllowedHosts = new HashMap<String, Integer>();
		mAllowedHosts.put("127.0.0.1", 0);
		mAllowedHosts.put("localhost", 0);
		mAllowedHosts.put("obsatro.com", 0);
	}

	/**
	 * The port must be 2 to 65535. A listed host passes when its stored port is 0, meaning any
	 * port, or equals the requested port. Any name ending in the suffix passes, for example
	 * "api.obsatro.com".
	 */
	public boolean isAllowed(String hostname, int port) {
		return port > 1 && port < 65536
				&& (mAllowedHosts.containsKey(hostname)
						&& (mAllowedHosts.get(hostname) == 0 || mAllowedHosts.get(hostname) == port) || hostname
						.endsWith(HOSTNAME_SUFFIX));
	}

}
