/*
 * Accepts local TCP connections as socks requests and relays them as commands over the command
 * service, addressed to the PROXY target. Listening begins when the communication device first
 * reports an open connection; once the TCP server reports it is open the state becomes OPENED and
 * the bound port goes to the bind callback. Each accepted socket gets a fresh channel id and a
 * SocksProxyConnection in a map, incoming commands are routed by channel id, and the closed
 * listener removes channels. A read-write lock guards the map, and a volatile empty flag lets
 * lookups skip it.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnectReply;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpSocket;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueue;

/**
 * This class is used on the client to receive socks requests and process them into remote
 * commands
 */
@Log(tag = "SocksProxy")
public class SocksProxy extends SocksBase {

    private CommunicationDevice mCommunicationDevice;

    private CommunicationDevice.CommunicationSubscription mCommunicationSubscription;

    /**
     * Channel id to connection; insertion, close handling, unexpected-command handling and reset
     * take the write lock, while data, reply and written lookups share the read lock.
     */
    private final Map<Long, SocksProxyConnection> mConnections = Maps.newHashMap();

    /**
     * Fair lock, so waiting threads acquire it roughly in arrival order.
     */
    private ReentrantReadWriteLock mConnectionsLock = new ReentrantReadWriteLock(true);

    /**
     * Fast path for the three read-locked lookups: when true they return without locking; set
     * false on insert and true when the closed listener empties the map.
     */
    private volatile boolean mConnectionListIsEmpty = true;

    private final SocksChannelRegistry mChannelRegistry = new SocksChannelRegistry();

    /**
     * OPENING until the TCP server reports opened, CLOSED after onStop; new sockets are accepted
     * only in OPENED.
     */
    private SocksProxyState mState = SocksProxyState.OPENING;

    /**
     * Serialises registry access between socket handling and the reset in onStop.
     */
    private final Object mChannelRegistryLock = new Object();

    private final SocksConfiguration mConfiguration;

    private final SocksProxyBindCallback mBindCallback;

    public enum SocksProxyState {
        OPENING, OPENED, CLOSED
    };

    /**
     * Never cleared, so the TCP server is started at most once per instance, on the first
     * connectionOpened.
     */
    private boolean mBtFirstConnected = false;

    /**
     * Snapshot of the device connection state handed to each connection when it is created.
     */
    private boolean mBtConnected = false;

    public SocksProxy(NamedQueue queue, EventDrivenCommandService commandService,
                      TcpServer tcpServer, SocksConfiguration configuration,
                      SocksProxyBindCallback callback) {
        super(queue, commandService, tcpServer, CommandSocksTarget.PROXY);
        mConfiguration = configuration;
        mBindCallback = callback;
    }

    private final TcpServer.TcpServerListener mListener = new TcpServer.TcpServerListener() {

        @Override
        public void opened(InetAddress inetAddres, int port) {
            Logger.v("Socksproxy running on port: %d", port);
            mState = SocksProxyState.OPENED;
            if (mBindCallback != null) {
                mBindCallback.portBound(inetAddres, port);
            }
        }

        @Override
        public void handleNewSocket(TcpSocket socket) {
            if (mState == SocksProxyState.OPENED) {
                // Ids count up from 1, so the first accepted socket gets channel 1 and the next
                // one channel 2.
                long channelId = requestNewChannel();
                Logger.d("New incoming socks request, created channelid: %d", channelId);
                mConnectionsLock.writeLock().lock();
                try {
                    mConnections.put(channelId, new SocksProxyConnection(channelId,
                            mQueue, mCommandService, socket, mConnectionClosedListener,
                            mConfiguration, mBtConnected));
                    mConnectionListIsEmpty = false;
                } finally {
                    mConnectionsLock.writeLock().unlock();
                }
            } else {
                Logger.w("Received new tcpSocket while not in OPENED state");
                // Sockets arriving before OPENED or after CLOSED are refused by closing them at
                // once.
                socket.close();
            }
        }

        private long requestNewChannel() {
            synchronized (mChannelRegistryLock) {
                long channelId = mChannelRegistry.requestNewChannel();
                return channelId;
            }
        }

        @Override
        public void closed() {
            // if it's already closing it MUST not be triggered
            if (mState == SocksProxyState.OPENED) {
                // A close reported while still OPENING also does not stop the proxy.
                SocksProxy.this.stop();
            }
        }

    };

    @Override
    protected void onStart(CommunicationDevice communicationDevice) {
        // A restarted proxy goes back to OPENING until the TCP server reports opened again.
        mState = SocksProxyState.OPENING;
        Preconditions.checkState(communicationDevice != null, "Needs communication device before starting");
        mCommunicationDevice = communicationDevice;
        mCommunicationSubscription = new EmptyCommunicationSubscription() {

            @Override
            public void connectionClosed() {
                mBtConnected = false;
            }

            @Override
            public void connectionOpened() {
                mBtConnected = true;
                if (!mBtFirstConnected) {
                    /*
                     * - start the TCP server on the first connection.
                     */
                    mBtFirstConnected = true;
                    // Host and port come from the configuration as it stands now; the port
                    // actually bound is reported later through opened and the bind callback.
                    mTcpServer.startListeningOnAddress(mConfiguration.getHost(),
                            mConfiguration.getServerPort(),
                            AsyncProxyCreator.createAsyncProxy(mListener, mQueue));
                }
            }
        };
        mCommunicationDevice.subscribe(mCommunicationSubscription);
    }

    private final SocksConnectionClosedListener mConnectionClosedListener = new SocksConnectionClosedListener() {

        @Override
        public void closed(long channelid) {
            // When this removes the last entry the empty flag turns on, so later data, reply and
            // written commands for any channel are dropped without locking.
            mConnections.remove(channelid);
            if (mConnections.isEmpty()) {
                mConnectionListIsEmpty = true;
            }
        }
    };

    @Override
    protected void processCommand(Command command) {
        // Dispatch by command type; each handled type goes to the connection with the command's
        // channel id and does nothing if that channel is unknown.
        if (command instanceof CommandConnectReply) {
            processCommandConnectReply((CommandConnectReply) command);
        } else if (command instanceof CommandData) {
            processCommandData((CommandData) command);
        } else if (command instanceof CommandDataWritten) {
            processCommandDataWritten((CommandDataWritten) command);
        } else if (command instanceof CommandClose) {
            processCommandClose((CommandClose) command);
        } else {
            // Any other command type closes both the TCP socket and the command channel of its
            // connection, if one exists.
            Logger.w("Received unexpected command");
            mConnectionsLock.writeLock().lock();
            try {
                SocksProxyConnection connection = mConnections.get(command.getChannelId());
                if (connection != null) {
                    connection.closeTcpAndCmd();
                }
            } finally {
                mConnectionsLock.writeLock().unlock();
            }
        }

    }

    private void processCommandDataWritten(CommandDataWritten command) {
        if (!mConnectionListIsEmpty) {
            mConnectionsLock.readLock().lock();
            try {
                SocksProxyConnection connection = mConnections.get(command.getChannelId());
                if (connection != null) {
                    connection.dataWritten(command);
                }
            } finally {
                mConnectionsLock.readLock().unlock();
            }
        }
    }

    private void processCommandConnectReply(CommandConnectReply command) {
        if (!mConnectionListIsEmpty) {
            mConnectionsLock.readLock().lock();
            try {
                SocksProxyConnection connection = mConnections.get(command.getChannelId());
                if (connection != null) {
                    connection.processCommandConnectReply(command);
                }
            } finally {
                mConnectionsLock.readLock().unlock();
            }
        }

    }

    private void processCommandData(CommandData command) {
        if (!mConnectionListIsEmpty) {
            mConnectionsLock.readLock().lock();
            try {
                SocksProxyConnection connection = mConnections.get(command.getChannelId());
                if (connection != null) {
                    connection.processCommandData(command);
                }
            } finally {
                mConnectionsLock.readLock().unlock();
            }
        }
    }

    private void processCommandClose(CommandClose command) {
        // Close takes the write lock, unlike the other lookups, and runs even when the empty flag
        // is set.
        mConnectionsLock.writeLock().lock();
        try {
            SocksProxyConnection connection = mConnections.get(command.getChannelId());
            if (connection != null) {
                connection.processCommandClosed(command);
            }
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }

    @Override
    protected void onStop() {
        // Set first so the TCP server's closed callback, which checks for OPENED, does not call
        // stop again.
        mState = SocksProxyState.CLOSED;
        synchronized (mChannelRegistryLock) {
            // Channel ids restart at 1 after a stop.
            mChannelRegistry.reset();
        }
        if (mCommunicationDevice != null) {
            mCommunicationDevice.unsubscribe(mCommunicationSubscription);
        }
    }

    /**
     * Closes the TCP side of all open connections
     */
    public void reset() {
        mConnectionsLock.writeLock().lock();
        try {
            // Iterates over a copy of the values so changes to the map while closeTcp runs cannot
            // disturb the loop; only the TCP side is closed here, unlike closeTcpAndCmd.
            for (SocksProxyConnection connection : new ArrayList<SocksProxyConnection>(mConnections.values())) {
                connection.closeTcp();
            }
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }

}
