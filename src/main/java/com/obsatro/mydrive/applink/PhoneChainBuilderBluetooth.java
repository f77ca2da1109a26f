/*
 * Extends the base chain builder so that a Bluetooth server activator is registered and shares one
 * communication queue with the command-service activator. The base buildChain calls
 * createQueueRegistry first and then createContainer, which registers injections and then
 * components; both overrides here add their own entries before delegating to the super. The shared
 * queue runs on a pool with no core threads and a fair SynchronousQueue, so each task is handed
 * straight to a thread that is created on demand and ended after sixty idle seconds.
 */
package com.obsatro.mydrive.applink;

import android.app.Service;

import com.obsatro.mydrive.communication.activator.BluetoothServerActivator;
import com.obsatro.mydrive.distributedsocksserver.commandservice.CommandServiceActivator;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.service.Container;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

/**
 * Builder for a chain starting with a BluetoothServer component.
 */
@SuppressWarnings("unused")
@Log(tag = "PhoneChainBuilderBluetooth")
public class PhoneChainBuilderBluetooth extends PhoneChainBuilderBase{

    /**
     * Constructor with all necessary parameters for building the phone chain.
     *
     * @param service                   Service used by the chain.
     * @param uncaughtExceptionHandler  Handler used for uncaught exceptions.
     */
    public PhoneChainBuilderBluetooth(final Service service,
                               final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {

        super(service, uncaughtExceptionHandler);
        // Only logs at construction; no connection is opened until buildChain is called.
        Logger.d("starting bluetooth connection"); }

    @Override
    protected void registerComponents(final Container container) {

        // Registered before calling super, so the Bluetooth activator comes ahead of the base
        // components in registration order.
        container.register(BluetoothServerActivator.class);
        super.registerComponents(container);
    }

    @Override
    protected void createQueueRegistry(final NamedQueueRegistry queueRegistry) {

        // Both classes are mapped to the same NamedQueue instance, so Bluetooth server and
        // command-service work share one executor.
        final NamedQueue namedQueue = addQueue(queueRegistry, new ThreadPoolExecutor(0,
                        Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(true)),
                "CommunicationQueue created in PhoneChainBuilderBluetooth",
                BluetoothServerActivator.class, CommandServiceActivator.class);
        if(namedQueue != null) {
            // Same setting the base applies to its SOCKS queue.
            namedQueue.setWaitForCompletion(true);
        }

        // The base adds the SOCKS and TCP queues after the communication queue.
        super.createQueueRegistry(queueRegistry);
    }
}
