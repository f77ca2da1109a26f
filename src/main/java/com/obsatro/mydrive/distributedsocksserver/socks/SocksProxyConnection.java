/*
 * Accepts one client's TCP connection, runs the SOCKS handshake on it, and then relays the byte
 * stream in both directions through a command service, tagged with one channel id. Socket events
 * enter through mTcpSocketListener, which joins each chunk with any buffered partial message and
 * dispatches it by mState: version greeting, connect request, pending reply or opened. A SOCKS4
 * request is translated into SOCKS5 form at the start and replies are translated back, so the
 * handshake logic only handles SOCKS5. Commands from the service side enter through the public
 * process methods. Each close path moves to CLOSED only once and then reports the channel id to
 * the closed listener.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnectReply;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.SocksMessageCompiler;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.SocksMessageParser;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks4.Socks4ToSocks5Translator;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks4.Socks5ToSocks4Translator;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageData;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageMethod;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageReply;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageRequest;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageVersion;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpSocket;

import java.net.InetAddress;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueue;

/**
 * Represents a connection from an external source to this socks proxy. The client has an open tcp connection to this service
 * and performs a socks handshake over it. This class takes care of responding to socks commands by the client on the
 * communication channel and to forward data in both directions as well.
 */
@Log(tag = "SocksProxyConnection")
public class SocksProxyConnection {

    /**
     * The protocol the client opened with, taken from the first byte; replies are translated back
     * to SOCKS4 form only when this is SOCKS4.
     */
    public enum SocksSession {
        SOCKS4, SOCKS5
    }

    /**
     * This class has an internal state that handles transitions between the different phases.
     */
    public enum SocksProxyConnectionState {
        /**
         * States advance in the order listed. CLOSED is terminal: every close method returns early
         * once it is reached, and incoming data falls to the default branch.
         */
        WAITING_FOR_VERSION, WAITING_FOR_SOCKS_CONNECT, WAITING_FOR_OPEN_REPLY, OPENED, CLOSED
    }

    private SocksProxyConnectionState mState;

    /**
     * Stays null until the first byte has been seen in WAITING_FOR_VERSION.
     */
    private SocksSession mSessionType = null;

    /**
     * Holds the bytes of a handshake message that could not yet be parsed; an empty array means
     * nothing is pending.
     */
    private byte[] mBuffer = new byte[0];

    private final TcpSocket mSocket;

    private final SocksConnectionClosedListener mListener;

    /**
     * Carried in every command this connection sends, and passed to the closed listener.
     */
    private final long mChannelId;

    private final NamedQueue mQueue;

    private final EventDrivenCommandService mCommandService;

    private final SocksConfiguration mConfiguration;

    /**
     * When false, connect requests are refused locally instead of being forwarded to the service.
     */
    private final boolean mIsConnected;

    public SocksProxyConnection(final long channelId, final NamedQueue queue, final EventDrivenCommandService commandService,
                                final TcpSocket socket,
                                final SocksConnectionClosedListener listener, final SocksConfiguration configuration,
                                final boolean isConnected) {
        mChannelId = channelId;
        mSocket = socket;
        mListener = listener;
        mQueue = queue;
        mCommandService = commandService;
        mState = SocksProxyConnectionState.WAITING_FOR_VERSION;
        // The listener is registered through an async proxy bound to mQueue rather than directly.
        mSocket.setListener(AsyncProxyCreator.createAsyncProxy(mTcpSocketListener, mQueue));
        mConfiguration = configuration;
        mIsConnected = isConnected;
    }

    /**
     * Empty input changes nothing, so the state stays WAITING_FOR_VERSION. An unknown first byte
     * closes only the socket, because no channel has been opened on the service side yet.
     */
    private void processVersion(final byte[] data) {
        if (data.length > 0) {
            if (data[0] == MessageVersion.SOCKS5_VERSION) {
                Logger.d("Socks 5 detected");
                mSessionType = SocksSession.SOCKS5;
                startSocks5Session(data);
            } else if (data[0] == 4) {
                Logger.d("Socks 4 detected");
                mSessionType = SocksSession.SOCKS4;
                startSocks4Session(data);
            } else {
                Logger.w("Invalid protocol version");
                closeTcp();
            }
        }
    }

    /**
     * SOCKS4 has no method negotiation, so the connect request is rewritten as a SOCKS5 request
     * and fed back through the listener. It then takes the same path as a SOCKS5 connect.
     */
    private void startSocks4Session(final byte[] data) {
        try {
            final byte[] socks5Message = Socks4ToSocks5Translator.translateConnect2Request(data, mConfiguration);
            // This must be set before re-entering process; otherwise the translated message would
            // be dispatched to processVersion again.
            mState = SocksProxyConnectionState.WAITING_FOR_SOCKS_CONNECT;
            mTcpSocketListener.process(socks5Message);
        } catch (final InvalidSocksMessageException e) {
            Logger.w(e, "Couldn't convert socks4 into socks5 message");
            mSocket.write(MessageReply.createGeneralFailureMessage());
            // Both sides are closed here, while an unknown version closes only the socket.
            closeTcpAndCmd();
        }
    }

    /**
     * On a partial greeting the bytes are buffered and the state is left unchanged. The next chunk
     * is then prepended to them and parsed again.
     */
    private void startSocks5Session(final byte[] data) {
        try {
            final MessageVersion message = SocksMessageParser.Socks5.parseVersionMessage(data);
            replyOnVersionMessage(message);
        } catch (final IncompleteSocksMessageException e) {
            appendToBuffer(data);
        } catch (final InvalidSocksMessageException e) {
            Logger.e(e, "Client connected with unsupported socks version.");
            closeTcp();
        }
    }

    /**
     * Raw client bytes are wrapped in a SOCKS data message before being sent on this channel.
     */
    private void processTcpData(final byte[] input) {
        final byte[] message = SocksMessageCompiler.compileDataMessage(new MessageData(input));
        final CommandData command = new CommandData(mChannelId, CommandSocksTarget.SERVICE, message);
        mCommandService.write(command);
    }

    /**
     * The method reply is written even when no method is acceptable (0xff), so the client learns
     * why the socket is then closed.
     */
    private void replyOnVersionMessage(final MessageVersion message) {
        final byte method = selectMethod(message.getMethods());
        Logger.d("Selected method %d", method);

        final MessageMethod messageMethod = new MessageMethod(method);
        mState = SocksProxyConnectionState.WAITING_FOR_SOCKS_CONNECT;
        final byte[] compiledMessage = SocksMessageCompiler.compileMethodMessage(messageMethod);
        mSocket.write(compiledMessage);
        if (method == (byte) 0xff) {
            Logger.d("Closing connection because no supported method was requested");
            closeTcp();
        }
    }

    /**
     * Method 0 is the only one accepted, wherever it appears in the list. For example, {2, 0}
     * yields 0 and {2} yields 0xff.
     */
    private byte selectMethod(final byte[] methods) {
        byte bestMethod = (byte) 0xff;
        for (final byte method : methods) {
            if (method == (byte) 0) {
                return (byte) 0;
            }
        }
        return bestMethod;
    }

    /**
     * Closes the client socket without sending CommandClose. It is used when the service side is
     * already closed or no channel exists yet.
     */
    void closeTcp() {
        if (mState != SocksProxyConnectionState.CLOSED) {
            Logger.d("Closing tcp connection");
            mState = SocksProxyConnectionState.CLOSED;
            mSocket.close();
            informCloseListener();
        }
    }

    /**
     * Used when both the client and the service side must be torn down.
     */
    void closeTcpAndCmd() {
        if (mState != SocksProxyConnectionState.CLOSED) {
            Logger.d("Closing tcp and mCommunication channel connection");
            mState = SocksProxyConnectionState.CLOSED;
            mSocket.close();
            mCommandService.write(new CommandClose(mChannelId, CommandSocksTarget.SERVICE));
            informCloseListener();
        }
    }

    private void informCloseListener() {
        mListener.closed(mChannelId);
    }

    /**
     * Used when the client socket has already closed, so only the service side is told.
     */
    void closeCmd() {
        if (mState != SocksProxyConnectionState.CLOSED) {
            Logger.d("Closing bluetooch channel connection");
            mState = SocksProxyConnectionState.CLOSED;
            mCommandService.write(new CommandClose(mChannelId, CommandSocksTarget.SERVICE));
            informCloseListener();
        }
    }

    /**
     * Only the SOCKS5 request layout is parsed here; SOCKS4 input arrives already translated. With
     * a link, the raw request bytes are forwarded and the connection waits for a reply. Without
     * one, the refusal is answered locally.
     */
    private void processSocksConnect(final byte[] data) {
        try {
            Logger.d("Received socks connect");
            MessageRequest requestMessage = SocksMessageParser.Socks5.parseRequestMessage(data);
            if (mIsConnected) {
                Command connectCmd = new CommandConnect(mChannelId, CommandSocksTarget.SERVICE, requestMessage.getRawBytes());
                mState = SocksProxyConnectionState.WAITING_FOR_OPEN_REPLY;
                Logger.d("Sending connect message to proxy service");
                mCommandService.write(connectCmd);
            } else {
                Logger.d("No connection, will send connection refused");
                byte[] reply;
                // The reply has version 5, code 1, a four-byte empty address and port 0.
                reply = SocksMessageCompiler.compileReply(new MessageReply(
                        (byte) 0x05, (byte) 0x01, new byte[4], 0));
                if (mSessionType == SocksSession.SOCKS4) {
                    reply = Socks5ToSocks4Translator.translateConnectReply2Grant(reply);
                }

                mSocket.write(reply);
                closeTcp();
            }
        } catch (final IncompleteSocksMessageException e) {
            appendToBuffer(data);
        } catch (final InvalidSocksMessageException e) {
            Logger.e(e, "Received invalid request message");
            closeTcp();
        }
    }

    /**
     * When the buffer is empty, the array reference itself is stored. Otherwise the two arrays are
     * concatenated.
     */
    private void appendToBuffer(final byte[] data) {
        if (mBuffer.length == 0) {
            mBuffer = data;
        } else {
            mBuffer = mergeAndClearBuffer(data);
        }
    }

    /**
     * Returns the buffer followed by data and empties the buffer. For example, buffer [a,b] and
     * data [c] give [a,b,c] and a zero-length buffer. With an empty buffer, data is returned
     * unchanged.
     */
    private byte[] mergeAndClearBuffer(byte[] data) {
        if (!(mBuffer.length == 0)) {
            final byte[] merged = new byte[data.length + mBuffer.length];
            System.arraycopy(mBuffer, 0, merged, 0, mBuffer.length);
            System.arraycopy(data, 0, merged, mBuffer.length, data.length);
            mBuffer = new byte[0];
            data = merged;
        }
        return data;
    }

    /**
     * Accepted only while a reply is pending; in any other state the reply is dropped. The state
     * becomes OPENED before the payload is written, whatever the reply says. SOCKS5 clients
     * receive the payload unchanged.
     */
    public void processCommandConnectReply(final CommandConnectReply command) {
        if (mState == SocksProxyConnectionState.WAITING_FOR_OPEN_REPLY) {
            Logger.d("Received reply on connect");
            mState = SocksProxyConnectionState.OPENED;
            if (mSessionType == SocksSession.SOCKS4) {
                handleSocks4Reply(command);
            } else {
                mSocket.write(command.getPayload());
            }
        } else {
            Logger.w("Received unexpected ConnectReply command. Dropping command.");
        }
    }

    /**
     * If the reply cannot be expressed as a SOCKS4 grant, the client gets a general failure reply
     * and both sides are closed.
     */
    private void handleSocks4Reply(final CommandConnectReply command) {
        try {
            mSocket.write(Socks5ToSocks4Translator.translateConnectReply2Grant(command.getPayload()));
        } catch (final InvalidSocksMessageException e) {
            Logger.w(e, "Couldn't convert socks5 into socks4 message");
            mSocket.write(MessageReply.createGeneralFailureMessage());
            closeTcpAndCmd();
        }
    }

    /**
     * Service data is passed to the client only after the connect reply has been processed.
     */
    public void processCommandData(final CommandData command) {
        if (mState == SocksProxyConnectionState.OPENED) {
            mSocket.write(command.getPayload());
        } else {
            Logger.w("Received commandData but was not in OPENED state. Dropping command.");
        }
    }

    /**
     * The service side closed the channel, so only the socket is closed and no CommandClose is
     * echoed back.
     */
    public void processCommandClosed(final CommandClose command) {
        closeTcp();
    }

    /**
     * Passes the byte count reported by the service side on to the socket, but only while OPENED.
     */
    public void dataWritten(final CommandDataWritten command) {
        if (mState == SocksProxyConnectionState.OPENED) {
            mSocket.dataWritten(command.getBytesWritten());
        } else {
            Logger.d("Received datawritten command while not in OPENED state");
        }
    }

    private final TcpSocket.TcpSocketListener mTcpSocketListener = new TcpSocket.TcpSocketListener() {

        @Override
        public void process(final byte[] data) {
            // Any buffered partial message is prepended and the buffer cleared before dispatch. A
            // parser that again finds the message incomplete re-buffers the whole merged array.
            final byte[] input = mergeAndClearBuffer(data);
            switch (mState) {
                case WAITING_FOR_VERSION:
                    processVersion(input);
                    break;
                case WAITING_FOR_SOCKS_CONNECT:
                    processSocksConnect(input);
                    break;
                // Client bytes sent before the connect reply are treated as a protocol error, and
                // both sides are closed.
                case WAITING_FOR_OPEN_REPLY:
                    Logger.d("Cannot process data while connect request is pending to socks service");
                    closeTcpAndCmd();
                    break;
                case OPENED:
                    processTcpData(input);
                    break;
                // Reached in CLOSED; data arriving after a close is ignored.
                default:
                    Logger.w("Received data while not being in a state that expects data");
                    break;
            }

        }

        @Override
        public void openCompleted(final InetAddress inetAddres, final int port) {
            // Ignore
        }

        @Override
        public void dataWritten(final int nrOfBytes) {
            // Reports to the service how many bytes were written to the client, and only once the
            // connection is open.
            if (mState == SocksProxyConnectionState.OPENED) {
                final CommandDataWritten command = new CommandDataWritten(mChannelId, CommandSocksTarget.SERVICE, nrOfBytes);
                mCommandService.write(command);
            }
        }

        @Override
        public void closed() {
            // The client side closed, so only the service side still needs to be told.
            closeCmd();
        }
    };

}
