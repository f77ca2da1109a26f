package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

/**
 * This is a abstract version of the service which is responsible for all communication needed for
 * transport of commands over AppLink. The implementation of this should detail the command into the
 * actual content. Only the commands itself and it's data will be accessible.
 *
 */
public interface EventDrivenCommandService {
    /**
     * This is the listener for the commandservice. It should be implemented to be to process the information
     * send by the communication service or react on failure of transmission or communication service.
     */
    interface EventDrivenCommandServiceListener {
        /**
         * Receives each incoming command in turn.
         */
        void process(final Command command);
        /**
         * Signals that the command service will no longer deliver commands, for example after a
         * communication failure.
         */
        void closed();
    }

    /**
     * Add a new client (listener) to the eventbus.
     */
    void addListener(final EventDrivenCommandServiceListener commSubscription);

    /**
     * Remove a listener (client) from the eventbus.
     */
    void removeListener(final EventDrivenCommandServiceListener commSubscription);

    /**
     * Start the command server on the specified communication service.
     */
    void start(CommunicationDevice communication);
    /**
     * Stop the command server which was started before.
     */
    void stop();
    /**
     * Write a command into the stream.
     */
    void write(final Command command);
}
