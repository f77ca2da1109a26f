/*
 * Runs a single-connection Bluetooth SPP server on this class's named queue and keeps it
 * listening. A subscription closes and reopens the server whenever its connection closes, unless
 * deactivation has begun. mShouldStop is the state shared between the lifecycle methods and that
 * callback.
 */
package com.obsatro.mydrive.communication.activator;

import com.obsatro.mydrive.communication.BluetoothConstants;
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

@Log(tag = "BluetoothServerActivator")
@Component
public class BluetoothServerActivator {

    @Produces
    public CommunicationDevice bluetoothServer;
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    @Produces
    public Communication mCommunication = new Communication();
    /**
     * Set by stop before the server is closed, so the closure caused by deactivation is not
     * treated as a dropped connection.
     */
    private boolean mShouldStop = false;
    /**
     * Empty subscription base with only connectionClosed overridden. Each dropped connection
     * triggers close then open on the same server instance, so the server goes back to accepting a
     * new client.
     */
    private final CommunicationDevice.CommunicationSubscription mConnectionListener =
            new EmptyCommunicationSubscription() {
                @Override
                public void connectionClosed() {
                    if (!mShouldStop) {
                        Logger.d("Connection to BT CommunicationDevice has been closed. Restart it.");
                        bluetoothServer.close();
                        bluetoothServer.open();
                    }
                }};

    @Activate
    public void start() {
        // Cleared on each activation so that, after an earlier stop, dropped connections are
        // restarted again.
        mShouldStop = false;
        final NamedQueue queue = queueRegistry.obtain(BluetoothServerActivator.class);
        Logger.i("Creating BT SPP server");
        bluetoothServer = mCommunication.createAsyncBluetoothSingleConnectionSppServer(
                uncaughtExceptionHandler, BluetoothConstants.BT_SERVER_NAME,
                BluetoothConstants.BT_MYDRIVE_UUID, BluetoothConstants.BT_LISTEN_NAME,
                BluetoothConstants.BT_LISTEN_UUID, queue);

        // Subscribing before open means a closure during or right after opening still reaches the
        // restart listener.
        bluetoothServer.subscribe(mConnectionListener);
        bluetoothServer.open();
    }

    @Deactivate
    public void stop() {
        // The flag is set first and the listener removed before close, so a connectionClosed
        // raised by this close does not reopen the server.
        mShouldStop = true;
        bluetoothServer.unsubscribe(mConnectionListener);
        bluetoothServer.close();
    }
}
