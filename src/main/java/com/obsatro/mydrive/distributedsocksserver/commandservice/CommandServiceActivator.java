/*
 * Connects the command service to the component framework. On activation it builds a
 * CommandService, exposes its reset callback and an asynchronous proxy bound to a named queue, and
 * starts the proxy on the consumed device. Deactivation stops the service and must follow
 * activation.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;

import nl.sylevia.commons.service.ImmediateReset;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;
import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

/**
 * Activator for the command service.
 *
 */
@Component
public class CommandServiceActivator {

    @Consumes
    public NamedQueueRegistry queueRegistry;

    @Consumes
    public CommunicationDevice communication;

    @Produces
    public EventDrivenCommandService commandService;
    @Produces
    public ImmediateReset reset;
    private CommandService mSyncCommandService;

    /**
     * Start the command service.
     */
    @Activate
    public void startCommandService() {
        NamedQueue queue = queueRegistry.obtain(CommandServiceActivator.class);
        mSyncCommandService = new CommandService();
        // Taken from the plain instance, not the proxy, because the reset has to run immediately
        // instead of waiting on the queue.
        reset = mSyncCommandService.getResetCallback();
        commandService = AsyncProxyCreator.createAsyncProxy(mSyncCommandService, queue);
        commandService.start(communication);
    }

    /**
     * Stop the command service.
     */
    @Deactivate
    public void stopCommandService() {
        // Calls the plain instance directly, bypassing the queue: writes are blocked, listeners
        // are told the service closed, and the reader stops.
        mSyncCommandService.stop();
    }
}
