/*
 * Calls reset on each consumed ImmediateReset every time the consumed communication device reports
 * its connection closed. The listener is attached in registerListener and detached in
 * unregisterListener. Both use the single mSubscription field, so the instance removed is the one
 * that was added.
 */
package com.obsatro.mydrive.applink.reset;

import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.service.ImmediateReset;
import nl.sylevia.commons.service.Many;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;

/**
 * This component resets all registered components when the communication connection is closed.
 */
@Component
@Log(tag = "ResetActivator")
public class ResetActivator {

    @Consumes
    public CommunicationDevice commDevice;

    @Consumes
    public Many<ImmediateReset> resetCallbacks;

    // Subscription to the communication device to observe when the connection is closed.
    private final CommunicationDevice.CommunicationSubscription mSubscription =
            new EmptyCommunicationSubscription() {

                @Override
                public void connectionClosed() {
                    super.connectionClosed();
                    Logger.v("Resetting al registered components");
                    // The collection is read when the close happens, not when the listener is
                    // registered. The components reset are those present at that moment.
                    for (final ImmediateReset resetCallback : resetCallbacks) {
                        resetCallback.reset();
                    }
                }

            };

    /**
     * Registers the communication listener.
     */
    @Activate
    public void registerListener() {
        // Needs commDevice to be set already. Calling this twice without unregistering passes the
        // same subscription object again.
        commDevice.subscribe(mSubscription);
    }

    /**
     * Removes the communication listener.
     */
    @Deactivate
    public void unregisterListener() {
        commDevice.unsubscribe(mSubscription);
    }
}
