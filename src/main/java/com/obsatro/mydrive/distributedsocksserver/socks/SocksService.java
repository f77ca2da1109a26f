/*
 * Receives commands from the command service and routes them by channel id to
 * SocksServiceConnection objects held in a concurrent map. A connect command creates and registers
 * a connection, while data, data-written and close commands are looked up and delegated.
 * Information commands publish the remote device id and protocol version as sticky EventBus
 * events, and a version command is answered with this side's version and device id. Connections
 * remove themselves through mConnectionClosedListener. A fair read/write lock guards compound
 * operations on the map, and mConnectionListIsEmpty lets the data paths skip the lookup entirely
 * when no connection exists.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import android.content.Context;

import com.google.common.collect.Maps;
import com.obsatro.mydrive.communication.common.events.ApplinkDeviceId;
import com.obsatro.mydrive.communication.common.events.ApplinkVersion;
import com.obsatro.mydrive.communication.helpers.CertificateHelper;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.Command;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandClose;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandConnect;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandData;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandDataWritten;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandInformation;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandKeepAlive;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.threading.NamedQueue;

@Log(tag = "SocksService")
public class SocksService extends SocksBase {

    private final Map<Long, SocksServiceConnection> mConnections = Maps.newConcurrentMap();
    private ReentrantReadWriteLock mConnectionsLock = new ReentrantReadWriteLock(true);
    /**
     * A hint read without the lock by the data paths. Once true, data and data-written commands
     * are dropped before any lookup.
     */
    private volatile boolean mConnectionListIsEmpty = true;
    /**
     * After the flag is set, emptiness is checked again, so a connection added in between clears
     * the flag once more.
     */
    private final SocksConnectionClosedListener mConnectionClosedListener = new SocksConnectionClosedListener() {
        @Override
        public void closed(final long channelId) {
            mConnections.remove(channelId);
            if (mConnections.isEmpty()) {
                mConnectionListIsEmpty = true;
                if (!mConnections.isEmpty()) {
                    mConnectionListIsEmpty = false;
                }
            }
        }
    };

    private final Context mContext;

    public SocksService(final NamedQueue queue, final EventDrivenCommandService commandService, final TcpServer tcpServer, final Context context) {
        super(queue, commandService, tcpServer, CommandSocksTarget.SERVICE);
        mContext = context;
    }

    /**
     * When the device connection closes, empty sticky events replace the last published device id
     * and version.
     */
    @Override
    public void onStart(CommunicationDevice communicationDevice) {
        communicationDevice.subscribe(new EmptyCommunicationSubscription() {
            @Override
            public void connectionClosed() {
                EventBus.getDefault().postSticky(new ApplinkDeviceId());
                EventBus.getDefault().postSticky(new ApplinkVersion());
            }
        });
    }

    /**
     * Every connection is closed on both sides under the write lock before the map is cleared, and
     * the sticky events are reset afterwards.
     */
    @Override
    public void onStop() {
        mConnectionsLock.writeLock().lock();
        try {
            for(Map.Entry<Long, SocksServiceConnection> entry : mConnections.entrySet()) {
                entry.getValue().closeTcpAndCmd();
            }
            mConnectionListIsEmpty = true;
            mConnections.clear();
        } finally {
            mConnectionsLock.writeLock().unlock();
        }

        EventBus.getDefault().postSticky(new ApplinkDeviceId());
        EventBus.getDefault().postSticky(new ApplinkVersion());
    }

    /**
     * A command of any other type closes that channel's connection on both sides, if the channel
     * is registered.
     */
    @Override
    protected void processCommand(final Command command) {
        if (command instanceof CommandConnect) {
            processCommandOpen((CommandConnect) command);
        } else if (command instanceof CommandData) {
            processCommandData((CommandData) command);
        } else if (command instanceof CommandDataWritten) {
            processCommandDataWritten((CommandDataWritten) command);
        } else if (command instanceof CommandClose) {
            processCommandClose((CommandClose) command);
        } else if (command instanceof CommandKeepAlive) {
            processCommandKeepAlive((CommandKeepAlive) command);
        } else if (command instanceof  CommandInformation) {
            processCommandInformation((CommandInformation) command);
        } else {
            Logger.w("Received unexpected command");
            mConnectionsLock.writeLock().lock();
            try {
                final SocksServiceConnection connection = mConnections.get(command.getChannelId());
                if (connection != null) {
                    connection.closeTcpAndCmd();
                }
            } finally {
                mConnectionsLock.writeLock().unlock();
            }
        }
    }

    /**
     * An EDeviceID command with a null id posts nothing. For EProtocolVersion, the remote version
     * is published first, then this side sends its version and then its device id to the PROXY
     * target, in that order.
     */
    private void processCommandInformation(CommandInformation command) {
        Logger.d("Processing Information command.");
        CommandInformation.InfoType infoType = command.getInfoType();
        if (infoType == CommandInformation.InfoType.EDeviceID) {
            String deviceId = command.getDeviceId();
            if (deviceId != null) {
                EventBus.getDefault().postSticky(new ApplinkDeviceId(deviceId));
            }
        } else if (infoType == CommandInformation.InfoType.EProtocolVersion) {
            EventBus.getDefault().postSticky(new ApplinkVersion(command.getMajorVersion(), command.getMinorVersion()));
            CommandInformation cmdVersion = new CommandInformation(CommandSocksTarget.PROXY);
            mCommandService.write(cmdVersion);
            CommandInformation cmdDeviceId = new CommandInformation(CommandSocksTarget.PROXY, CertificateHelper.getDeviceId());
            mCommandService.write(cmdDeviceId);
        }
    }

    /**
     * The connection is constructed outside the lock, and only the map insertion and flag update
     * are done under it. An id that is already registered gets its map entry replaced.
     */
    private void processCommandOpen(final CommandConnect command) {
        final long channelId = command.getChannelId();
        Logger.d("Received new socks channel with id %d", channelId);
        final SocksServiceConnection socksConnection = new SocksServiceConnection(mTcpServer, mQueue, mCommandService, command, mConnectionClosedListener, mContext);

        mConnectionsLock.writeLock().lock();
        try {
            mConnections.put(channelId, socksConnection);
            mConnectionListIsEmpty = false;
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }

    /**
     * Only the socket is closed, because the close came from the remote side.
     */
    private void processCommandClose(final CommandClose command) {
        Logger.d("Received close request for channel %d", command.getChannelId());
        mConnectionsLock.writeLock().lock();
        try {
            final SocksServiceConnection socksConnection = mConnections.get(command.getChannelId());
            if (socksConnection != null) {
                socksConnection.closeTcp();
            }
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }

    private void processCommandKeepAlive(final CommandKeepAlive command) {
        Logger.d("Processing KeepAlive command. Do nothing.");
    }

    /**
     * Lookups take the read lock, so they can run concurrently. Data for an unknown channel id is
     * dropped silently.
     */
    private void processCommandData(final CommandData command) {
        Logger.d("Sending through data for channel %d", command.getChannelId());
        if (!mConnectionListIsEmpty) {
            mConnectionsLock.readLock().lock();
            try {
                final SocksServiceConnection socksConnection = mConnections.get(command.getChannelId());
                if (socksConnection != null) {
                    socksConnection.newData(command);
                }
            } finally {
                mConnectionsLock.readLock().unlock();
            }
        }
    }

    private void processCommandDataWritten(final CommandDataWritten command) {
        if (!mConnectionListIsEmpty) {
            mConnectionsLock.readLock().lock();
            try {
                final SocksServiceConnection socksConnection = mConnections.get(command.getChannelId());
                if (socksConnection != null) {
                    socksConnection.dataWritten(command);
                }
            } finally {
                mConnectionsLock.readLock().unlock();
            }
        }
    }

    /**
     * Closes the socket of every registered connection but leaves the map itself untouched here.
     */
    public void reset() {
        mConnectionsLock.writeLock().lock();
        try {
            for (final SocksServiceConnection connection : mConnections.values()) {
                connection.closeTcp();
            }
        } finally {
            mConnectionsLock.writeLock().unlock();
        }
    }

}
