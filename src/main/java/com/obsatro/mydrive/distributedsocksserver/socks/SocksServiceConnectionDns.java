/*
 * Records the destination port of one connection and walks the device's DNS servers from
 * DnsServerFinder, one per attempt. The first getHost call fetches the list and returns entry 0.
 * Later calls advance the index while hasMoreDnsServers holds. isDnsRequest treats port 53 as DNS.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

public class SocksServiceConnectionDns {

	private static final int DNS_PORT = 53;

	private int mRemotePort = 0;
	private String[] mDnsServers = {};
	private int mDnsServerIndex = 0;

	public void setPort(int remotePort) {
		this.mRemotePort = remotePort;
	}

	public int getmRemotePort() {
		return mRemotePort;
	}

	/**
	 * Returns null when no servers are found or the list is used up.
	 */
	public String getHost() {
		String host = null;
		if (mDnsServers.length == 0) {
			findDnsServers();
			if (mDnsServers.length > 0) {
				host = getFirstDnsServer();
			}
		} else if (hasMoreDnsServers()) {
			host = getNextDnsServer();
		}
		return host;
	}

	private void findDnsServers() {
		mDnsServerIndex = 0;
		mDnsServers = DnsServerFinder.getDnsServers();
	}

	private String getFirstDnsServer() {
		return mDnsServers[0];
	}

	private String getNextDnsServer() {
		// The index is pre-incremented, so the first retry returns entry 1.
		return mDnsServers[++mDnsServerIndex];
	}

	public boolean hasMoreDnsServers() {
		return mDnsServers.length > mDnsServerIndex + 1;
	}

	public boolean isDnsRequest() {
		return isDnsRequest(mRemotePort);
	}

	public boolean isDnsRequest(int port) {
		return port == DNS_PORT;
	}

}
