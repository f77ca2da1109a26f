/*
 * Sends a keep-alive command aimed at the PROXY target through the command service on a fixed
 * schedule, but only while the communication device reports an open connection. The constructor
 * subscribes a listener that toggles a shared flag and schedules a timer task that reads it; stop
 * must be called to unsubscribe and cancel the timer.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandKeepAlive;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands.CommandSocksTarget;

import java.util.Timer;
import java.util.TimerTask;

import nl.sylevia.commons.logging.Logger;

/**
 * This class is used to send data to the applinkclient
 */
public class ApplinkInfoBroadcaster {

    /**
     * Period between keep-alives in milliseconds: 120 * 1000 = 120000, so two minutes.
     */
    private static final int KEEP_ALIVE_PERIOD = 120 * 1000;

    /**
     * Written from the device callbacks and read on the timer thread, hence volatile; it starts
     * false, so nothing is sent before connectionOpened arrives.
     */
    private volatile boolean mIsConnected = false;

    private final Timer mTimer = new Timer();

    private final EventDrivenCommandService mCommandService;

    private final EmptyCommunicationSubscription mListener = new EmptyCommunicationSubscription() {

        @Override
        public void connectionOpened() {
            mIsConnected = true;
        }

        @Override
        public void connectionClosed() {
            mIsConnected = false;
        }

    };

    private final CommunicationDevice mCommunicationDevice;

    public ApplinkInfoBroadcaster(EventDrivenCommandService commandService,
                                  CommunicationDevice communicationDevice) {
        mCommandService = commandService;
        mCommunicationDevice = communicationDevice;
        mCommunicationDevice.subscribe(mListener);
        // First run after 10000 ms, then every KEEP_ALIVE_PERIOD; runs while disconnected simply
        // skip sending.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (mIsConnected) {
                    CommandKeepAlive command = new CommandKeepAlive(CommandSocksTarget.PROXY);
                    mCommandService.write(command);
                    Logger.i("Keep alive is sent");
                }
            }

        }, 10000, KEEP_ALIVE_PERIOD);
    }

    public void stop() {
        // always unsubscribe from your subscriptions
        // failing to do so creates a memory leak which prevents
        // the complete object graph from being garbage collected.
        mCommunicationDevice.unsubscribe(mListener);
        // A cancelled Timer cannot be scheduled again, so this instance cannot be restarted after
        // stop.
        mTimer.cancel();
    }
}
