/*
 * Defines one TCP connection and its callbacks: a client opens it, a server-side owner sets a
 * listener, and then both write, acknowledge written bytes and close it.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp.interfaces;

import java.net.InetAddress;

public interface TcpSocket {
	void openTcpConnectionTo(String host, int port, TcpSocketListener tcpSocketListener);

	void setListener(TcpSocketListener tcpSocketListener);

	void write(byte[] b);

	void dataWritten(int nrOfBytesWritten);

	void close();
	
	interface TcpSocketListener {
		void process(byte[] b);

		void dataWritten(int nrOfBytesWritten);

		void closed();
		
		void openCompleted(InetAddress inetAddress, int localPort);
	}
}
