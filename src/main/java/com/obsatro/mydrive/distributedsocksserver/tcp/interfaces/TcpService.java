/*
 * Manages the TCP layer's lifecycle and reports stopped or running to one listener; it also opens
 * listeners and creates client sockets.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp.interfaces;

public interface TcpService {
	void set(TcpServiceListener listener);
	void start();
	void stop();
	boolean isRunning();
	boolean isStopped();
	void reset();
	void startListeningOnAddress(String laddr, int lport, TcpServer.TcpServerListener listener);
	TcpSocket createTcpSocket();

	interface TcpServiceListener {
		void stopped();
		void running();
	}

}
