/*
 * Creates an asynchronous file-descriptor client for the configured file path on activation,
 * running on this class's named queue, then opens it. Deactivation closes it. The client is
 * published through the produced field.
 */
package com.obsatro.mydrive.communication.activator;

import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.interfaces.BluetoothFileDescriptorConfiguration;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

@Log(tag = "BluetoothPndClientActivator")
@Component
public class BluetoothPndClientActivator {

    @Produces
    public CommunicationDevice fileDescriptorClient;
    @Consumes
    public BluetoothFileDescriptorConfiguration configuration;
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    @Produces
    public Communication mCommunication = new Communication();

    @Activate
    public void start() {
        final NamedQueue queue = queueRegistry.obtain(BluetoothPndClientActivator.class);
        // The queue comes from the registry keyed by this activator's class, so the client's work
        // is scheduled on that named queue.
        fileDescriptorClient = mCommunication.createAsyncFileDescriptorClient(queue,
                uncaughtExceptionHandler, configuration.getFilePath());
        fileDescriptorClient.open();
    }

    @Deactivate
    public void stop() {
        // No null check here, unlike BluetoothClientActivator, so this assumes start completed and
        // assigned the client.
        fileDescriptorClient.close();
    }
}
