/*
 * Creates an asynchronous WiFi service with the Android Context on this class's named queue and
 * keeps it running. A subscription closes and reopens the service whenever its connection closes,
 * unless deactivation has begun. The volatile mShouldClose flag is shared between the lifecycle
 * methods and that callback.
 */
package com.obsatro.mydrive.communication.activator;

import android.content.Context;

import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

@Log(tag = "WifiServiceActivator")
@Component
public class WifiServiceActivator {

    @Produces
    public Communication mCommunication = new Communication();
    @Produces
    public CommunicationDevice wifiService;
    @Consumes
    public Context context;
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Volatile because connectionClosed may run on another thread than stop, and it must see the
     * value stop writes.
     */
    private volatile boolean mShouldClose = false;

    /**
     * On each unexpected closure, close then open restarts the same service instance rather than
     * creating a new one.
     */
    final CommunicationDevice.CommunicationSubscription mSubscription =
            new EmptyCommunicationSubscription() {
                @Override
                public void connectionClosed() {
                    if (!mShouldClose) {
                        Logger.d("Connection to WiFi CommunicationDevice has been closed. Restart it.");
                        Logger.d("async: requesting WiFi service to close");
                        wifiService.close();
                        Logger.d("async: requesting WiFi service to open");
                        wifiService.open();
                    }
                }
            };

    @Activate
    public void start() {
        // Reset so that a re-activation after stop restarts dropped connections again.
        mShouldClose = false;
        final NamedQueue namedQueue = queueRegistry.obtain(WifiServiceActivator.class);

        Logger.i("Creating WiFi Server");
        wifiService = mCommunication.createAsyncWifiService(namedQueue, context,
                uncaughtExceptionHandler);
        // Subscribing before open lets a closure that happens right after opening still trigger
        // the restart.
        wifiService.subscribe(mSubscription);
        wifiService.open();
    }

    @Deactivate
    public void stop() {
        // The flag is set first and the listener removed before close, so closing during
        // deactivation does not cause a reopen.
        mShouldClose = true;
        wifiService.unsubscribe(mSubscription);
        wifiService.close();
    }
}
