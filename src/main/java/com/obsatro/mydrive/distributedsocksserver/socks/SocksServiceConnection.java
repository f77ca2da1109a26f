/*
 * Serves one SOCKS5 CONNECT request that arrives as a command on the command service, by opening a
 * local TCP connection for it and relaying traffic between the two. Construction asks the TCP
 * server for a socket. When the socket arrives, the request payload is parsed, the host is checked
 * against the whitelist, and the connection is opened. DNS queries to an IPv4 address are sent to
 * the device's own DNS servers instead. State moves OPENING, then OPENED, then CLOSED. Data and
 * data-written events pass in either direction only while OPENED, and each close path runs at most
 * once before it notifies and drops the listener.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import android.content.Context;

import com.obsatro.commons.idx.IdxPortAccessor;
import com.obsatro.commons.idx.IdxServiceConstants;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandCode;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnectReply;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.SocksMessageCompiler;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.SocksMessageParser;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageReply;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageRequest;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpSocket;

import java.net.InetAddress;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.util.Locale;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueue;

@Log(tag = "SocksServiceConnection")
public class SocksServiceConnection {

	private enum SocksServiceConnectionState {
		OPENING, OPENED, CLOSED;
	}

	private TcpSocket mSocket;
	/**
	 * Starts as OPENING. It is read by the socket callbacks and by the public command handlers.
	 */
	private volatile SocksServiceConnectionState mState = SocksServiceConnectionState.OPENING;
	/**
	 * Kept for the whole connection so that a DNS retry moves on to the next server instead of
	 * starting over.
	 */
	private final SocksServiceConnectionDns mDns = new SocksServiceConnectionDns();
	private final TcpServer mTcp;
	private SocksConnectionClosedListener mListener;
	private final NamedQueue mQueue;
	/**
	 * A copy of the connect command. Its channel id tags every command written back, and its
	 * payload holds the raw SOCKS request that is parsed again on each attempt.
	 */
	private final CommandConnect mCommandOpen;
	private final Context mApplicationContext;

	/**
	 * Zero port and zero IPv4 address sent as the bound address in every failure reply.
	 */
	private static final int PORT_IN_CASE_OF_ERROR = 0;
	private static final byte[] HOST_IN_CASE_OF_ERROR = new byte[] { 0, 0, 0, 0 };

	private final EventDrivenCommandService mCommandService;

	private final TcpServer.TcpClientSocketListener mClientSocketListener = new TcpServer.TcpClientSocketListener() {

		@Override
		public void socketCreated(TcpSocket socket) {
			// The socket is stored before parsing so that closeTcpAndCmd can close it if parsing
			// throws. It may be null, and readRequestAndReply handles that case.
			mSocket = socket;
			try {
				readRequestAndReply(socket);
			} catch (InvalidSocksMessageException e) {
				sendReply(MessageReply.REP_GENERAL_SOCKS_FAILURE, HOST_IN_CASE_OF_ERROR, PORT_IN_CASE_OF_ERROR);
				closeTcpAndCmd();
			}
		}
	};

	private final TcpSocket.TcpSocketListener mSocketListener = new TcpSocket.TcpSocketListener() {

		@Override
		public void process(byte[] bytes) {
			// Bytes that arrive before the open completes or after close are dropped.
			if (SocksServiceConnection.this.mState == SocksServiceConnectionState.OPENED) {
				mCommandService.write(new CommandData(mCommandOpen.getChannelId(), CommandSocksTarget.PROXY, bytes));
			}
		}

		@Override
		public void openCompleted(InetAddress host, int port) {
			// Only the first completion while OPENING switches to OPENED and sends the success
			// reply.
			if (SocksServiceConnection.this.mState == SocksServiceConnectionState.OPENING) {
				Logger.d("state -> opened");
				mState = SocksServiceConnectionState.OPENED;

				// Only the first four address bytes are copied, so the reply carries the local
				// address as IPv4.
				byte[] hostInBytes = host.getAddress();
				MessageReply socksMessage = new MessageReply(MessageReply.REP_SUCCEEDED, MessageReply.ATYP_IPV4,
						new byte[] { hostInBytes[0], hostInBytes[1], hostInBytes[2], hostInBytes[3] }, port);

				byte[] socket = SocksMessageCompiler.compileReply(socksMessage);

				CommandConnectReply command = new CommandConnectReply(mCommandOpen.getChannelId(),
						CommandSocksTarget.PROXY, socket);

				Logger.d("writing command %s for channel %d", CommandCode.toString(command.getCommandCode()),
						command.getChannelId());

				mCommandService.write(command);
			}
		}

		@Override
		public void dataWritten(int nrOfBytes) {
			if (SocksServiceConnection.this.mState == SocksServiceConnectionState.OPENED) {
				mCommandService.write(new CommandDataWritten(mCommandOpen.getChannelId(), CommandSocksTarget.PROXY,
						nrOfBytes));
			}
		}

		@Override
		public void closed() {
			// When already open, the socket itself has gone, so only the close command is sent.
			if (SocksServiceConnection.this.mState == SocksServiceConnectionState.OPENED) {
				closeCmd();
			} else if (SocksServiceConnection.this.mState == SocksServiceConnectionState.OPENING) {
				// A close while OPENING means the connect failed. For DNS, start() requests a
				// fresh socket and getHost then hands out the next server. With servers [a, b], a
				// fails, hasMoreDnsServers is true (2 > 0 + 1), b is tried at index 1, then 2 > 2
				// is false and host unreachable is sent.
				if (mDns.isDnsRequest()) {
					Logger.d("DNS request failed");
					if (mDns.hasMoreDnsServers()) {
						Logger.d("Retrying for new DNS server");
						start();
					} else {
						Logger.d("DNS failed");
						sendHostUnreachable();
						closeCmd();
					}
				} else {
					sendHostUnreachable();
					closeCmd();
				}
			}
		}

	};

	public SocksServiceConnection(TcpServer tcp, NamedQueue queue, EventDrivenCommandService commandService,
			CommandConnect command, SocksConnectionClosedListener listener, Context applicationContext) {
		mTcp = tcp;
		mCommandService = commandService;
		// Copied so that later changes to the caller's command do not affect this connection.
		mCommandOpen = new CommandConnect(command);
		mListener = listener;
		mQueue = queue;
		mApplicationContext = applicationContext;

		// Work begins at once. The TCP server reports the new socket through
		// mClientSocketListener.
		start();
	}

	private void start() {
		mTcp.createTcpSocket(AsyncProxyCreator.createAsyncProxy(mClientSocketListener, mQueue));
	}

	private void readRequestAndReply(TcpSocket socket) throws InvalidSocksMessageException {
		// Later socket deliveries are ignored once the connection is OPENED or CLOSED.
		if (mState == SocksServiceConnectionState.OPENING) {

			MessageRequest message = SocksMessageParser.Socks5.parseRequestMessage(mCommandOpen.getPayload());

			// A null socket means the TCP server could not create one.
			if (socket != null) {
				if (message.getAtyp() == MessageRequest.ATYP_IPV6) {
					handleIpV6(message);
				} else {
					handleIpV4AndFqdn(socket, message);
				}
			} else {
				handleSocketNotCreated(message);
			}

		}
	}

	private void handleSocketNotCreated(MessageRequest message) {
		sendReply(MessageReply.REP_GENERAL_SOCKS_FAILURE, HOST_IN_CASE_OF_ERROR, PORT_IN_CASE_OF_ERROR);
		// There is no socket to close here, so only the command side is closed.
		closeCmd();
	}

	private void handleIpV4AndFqdn(TcpSocket socket, MessageRequest message) {
		String host = getHost(message);
		int remotePort = message.getPort();
		SocksWhitelist whitelist = new SocksWhitelist();
		Logger.i("Connect command requested connection to \"" + host + ":" + remotePort + "\"");
		// getHost returns null when no DNS server is available. That case is refused in the same
		// way as a host that is not whitelisted.
		if (host == null || !whitelist.isAllowed(host, remotePort)) {
			Logger.w("Host \"" + host + "\" is not in whitelist, so not allowed.");
			sendReply(MessageReply.REP_NOT_ALLOWED, HOST_IN_CASE_OF_ERROR, PORT_IN_CASE_OF_ERROR);
			closeTcpAndCmd();
		} else {
			Logger.i("Host is in whitelist");

			// A request for the IDX server port is redirected to the port from IdxPortAccessor. A
			// value of zero or less keeps the requested port.
			if (remotePort == IdxServiceConstants.IDX_SERVER_PORT) {
				Logger.i("Host requested Proxy connection to IDX port. Checking port availability...");
				int port = IdxPortAccessor.getIdxPort(mApplicationContext);
				if (port > 0) {
					Logger.i("IDX port is available at " + port);
					remotePort = port;
				} else {
					Logger.w("IDX Port is not set up yet.");
				}

			}

			// The final port is stored so that closed() can tell whether the failed attempt was a
			// DNS query.
			mDns.setPort(remotePort);
			try {
				socket.openTcpConnectionTo(host, remotePort,
						AsyncProxyCreator.createAsyncProxy(mSocketListener, mQueue));
			} catch (UnresolvedAddressException exception) {
				Logger.w(exception, "Could not resolve host \"" + host + "\".");
				sendReply(MessageReply.REP_HOST_UNREACHABLE, HOST_IN_CASE_OF_ERROR, PORT_IN_CASE_OF_ERROR);
				closeTcpAndCmd();
			} catch (RuntimeException ex) {
				Logger.w(ex, "Could not connect to host \"" + host + "\".");
				sendReply(MessageReply.REP_GENERAL_SOCKS_FAILURE, HOST_IN_CASE_OF_ERROR, PORT_IN_CASE_OF_ERROR);
				closeTcpAndCmd();
			}
		}
	}

	private void handleIpV6(MessageRequest message) {
		// IPv6 destinations are refused with address type not supported.
		sendReply(MessageReply.REP_ADDRESS_TYPE_NOT_SUPPORTED, HOST_IN_CASE_OF_ERROR, PORT_IN_CASE_OF_ERROR);
		closeCmd();
	}

	private String getHost(MessageRequest message) {
		String host;
		if (message.getAtyp() == MessageRequest.ATYP_IPV4) {
			// DNS requests to an IPv4 address are redirected to the device's own DNS servers
			if (mDns.isDnsRequest(message.getPort())) {
				host = mDns.getHost();
				Logger.v("Replacing host with dns host: %s", host);
			} else {
				host = getIpV4Addr(message);
				Logger.v("Using host: %s", host);
			}
		} else {
			host = getFqdnAddr(message);
		}
		return host;
	}

	private String getFqdnAddr(MessageRequest message) {
		// FQDN destination bytes are decoded as ASCII without further checks.
		return new String(message.getDestAddr(), Charset.forName("US-ASCII"));
	}

	private String getIpV4Addr(MessageRequest message) {
		byte[] destAddr = message.getDestAddr();
		// Masking with 0xff turns signed bytes into 0 to 255, so (byte) -64 prints as 192. A null
		// locale applies no localization to the digits.
		return String.format((Locale) null, "%d.%d.%d.%d", destAddr[0] & 0xff, destAddr[1] & 0xff, destAddr[2] & 0xff,
				destAddr[3] & 0xff);
	}

	private void sendReply(byte rep, byte[] host, int port) {
		// Every reply is built as IPv4, so the host must be four bytes long.
		MessageReply socksMessage = new MessageReply(rep, MessageReply.ATYP_IPV4, host, port);
		byte[] socket = SocksMessageCompiler.compileReply(socksMessage);

		CommandConnectReply command = new CommandConnectReply(mCommandOpen.getChannelId(), CommandSocksTarget.PROXY,
				socket);

		Logger.d("writing command %s for channel %d", CommandCode.toString(command.getCommandCode()),
				command.getChannelId());

		mCommandService.write(command);
	}

	private void sendHostUnreachable() {
		sendReply(MessageReply.REP_HOST_UNREACHABLE, HOST_IN_CASE_OF_ERROR, PORT_IN_CASE_OF_ERROR);
	}

	public void newData(CommandData command) {
		if (mState == SocksServiceConnectionState.OPENED) {
			// Payload from the far side goes to the local socket only when OPENED.
			mSocket.write(command.getPayload());
		} else {
			Logger.d("Received data command while not in OPENED state");
		}
	}

	public void dataWritten(CommandDataWritten command) {
		if (mState == SocksServiceConnectionState.OPENED) {
			// Forwards the far side's written-bytes count to the local socket.
			mSocket.dataWritten(command.getBytesWritten());
		} else {
			Logger.d("Received datawritten command while not in OPENED state");
		}
	}

	/**
	 * Of the three close methods, this one closes only the socket, closeCmd only sends the close
	 * command, and closeTcpAndCmd does both. The CLOSED check makes repeated calls do nothing.
	 */
	void closeTcp() {
		if (mState != SocksServiceConnectionState.CLOSED) {
			mState = SocksServiceConnectionState.CLOSED;
			closeTcpSocket();
			cleanupListener();
		}
	}

	void closeTcpAndCmd() {
		if (mState != SocksServiceConnectionState.CLOSED) {
			mState = SocksServiceConnectionState.CLOSED;
			closeTcpSocket();
			sendCommandClosed();
			cleanupListener();
		}
	}

	void closeCmd() {
		if (mState != SocksServiceConnectionState.CLOSED) {
			mState = SocksServiceConnectionState.CLOSED;
			sendCommandClosed();
			cleanupListener();
		}
	}

	private void cleanupListener() {
		// This runs at most once, because each caller first checks for CLOSED and then sets it.
		// The listener reference is cleared afterwards.
		mListener.closed(mCommandOpen.getChannelId());
		mListener = null;
	}

	private void sendCommandClosed() {
		CommandClose commandClose = new CommandClose(mCommandOpen.getChannelId(), CommandSocksTarget.PROXY);
		mCommandService.write(commandClose);
	}

	private void closeTcpSocket() {
		if (mSocket != null) {
			mSocket.close();
		}
	}

}
