/*
 * Declares a server front end that is started and stopped, reports run state to subscribers, opens
 * listening addresses and hands out client sockets.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp.interfaces;

import java.net.InetAddress;

public interface TcpServer {
	void start();

	void stop();
	
	void subscribe(TcpService.TcpServiceListener tcpServiceListener);

	void unsubscribe(TcpService.TcpServiceListener tcpServiceListener);
	
	void startListeningOnAddress(String laddr, int lport, TcpServerListener listener);

	/**
	 * The socket arrives through socketCreated, not as a return value.
	 */
	void createTcpSocket(TcpClientSocketListener tcpClientSocketListener);

	interface TcpClientSocketListener {
		void socketCreated(TcpSocket tcpSocket);
	}

	interface TcpServerListener {
		void opened(InetAddress inetAddres, int port);

		void handleNewSocket(TcpSocket tcpSocket);

		void closed();
	}
}
