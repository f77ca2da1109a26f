/*
 * Creates an asynchronous TCP client to the configured host and port on this class's named queue,
 * opens it on activation and closes it on deactivation. The client is published through the
 * produced field.
 */
package com.obsatro.mydrive.communication.activator;

import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

@Log(tag = "BluetoothTcpClientActivator")
@Component
public class BluetoothTcpClientActivator {

    @Produces
    public CommunicationDevice tcpClient;
    @Consumes
    public BluetoothTcpClientConfiguration configuration;
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    @Produces
    public Communication mCommunication = new Communication();

    @Activate
    public void start() {
        final NamedQueue queue = queueRegistry.obtain(BluetoothTcpClientActivator.class);
        // Host and port are read from the consumed configuration at each activation, so a new
        // configuration takes effect on the next start.
        tcpClient = mCommunication.createAsyncTcpClient(queue, uncaughtExceptionHandler,
                configuration.getHost(), configuration.getPort());
        tcpClient.open();
    }

    @Deactivate
    public void stop() {
        // Assumes start assigned tcpClient; there is no null check.
        tcpClient.close();
    }
}
