/*
 * Exposes a TCP server as a communication device and advertises it on the local network with
 * DNS-SD. open() builds a TcpSingleConnectionServer, hooks a port listener and a passthrough
 * subscription to it, then opens it. Each port the server reports starts a fresh NSD registration,
 * and a reported port of 0 withdraws it. Server events flow through the passthrough into this
 * service's broadcaster, which fans them out to subscribers. close() undoes open() in reverse, and
 * restart(), used by disconnect() and by registration failures, is close() followed by open().
 */
package com.obsatro.mydrive.communication.peers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.obsatro.commons.exceptions.ApplinkParseException;
import com.obsatro.mydrive.applink.BuildConfig;
import com.obsatro.mydrive.communication.helpers.CommunicationBroadcaster;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.communication.interfaces.CommunicationDeviceException;

import java.util.Objects;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "WifiService")
public class WifiService implements CommunicationDevice {
    private final Context mContext;
    /**
     * Handed to every server that open() creates.
     */
    protected Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    private final CommunicationBroadcaster mBroadcaster = new CommunicationBroadcaster();
    /**
     * Null while closed; it is created in open() and cleared in close(), both under mMutex.
     */
    protected TcpSingleConnectionServer mTcpSingleConnectionServer = null;
    /**
     * Guards creation and teardown of mTcpSingleConnectionServer so that concurrent open() and
     * close() calls see one consistent server.
     */
    private final Object mMutex = new Object();

    /**
     * Listener of the current NSD registration, or null when none is active; unregisterService
     * needs this same object.
     */
    private NsdManager.RegistrationListener mRegistrationListener = null;
    private NsdManager mNsdManager;

    protected final static String TAG = WifiService.class.getSimpleName();

    private final static String SERVICE_NAME = "AppLinkProxy";
    private final static String REGISTRATION_TYPE = "_applink._tcp";
    private final static String DEMO_SERVICE_NAME = "DemoAppLinkProxy";
    private final static String DEMO_REGISTRATION_TYPE = "_applinkdemo._tcp";
    /**
     * Requested when the server is created, and read in onPortChanged as "no port", which
     * withdraws the advertisement.
     */
    protected final static int PORT = 0;

    private final TcpSingleConnectionServer.PortChangedListener mPortChangedListener = new TcpSingleConnectionServer.PortChangedListener() {
        @Override
        public void onPortChanged(int newPort) {
            Logger.d("onPortChanged: port = " + newPort);
            // A report of 52000 registers the service on 52000; a later report of 0 unregisters
            // it.
            if (newPort == PORT) {
                stopRegistration();
            } else {
                startRegistration(newPort);
            }
        }
    };

    /**
     * Relays every server event unchanged to this service's subscribers.
     */
    private final CommunicationSubscription mReaderPassthroughSubscription = new EmptyCommunicationSubscription() {
        @Override
        public void dataReceived(byte[] incomingData) {
            try {
                mBroadcaster.dataReceived(incomingData);
            } catch (ApplinkParseException parserException) {
                Logger.e(parserException, "ParserException");
            }
        }

        @Override
        public void connectionOpened() {
            mBroadcaster.connectionOpened();
        }

        @Override
        public void connectionClosed() {
            mBroadcaster.connectionClosed();
        }

        @Override
        public void dataWritten(int nrOfBytesWritten) {
            mBroadcaster.dataWritten(nrOfBytesWritten);
        }

        @Override
        public void communicationDeviceNoLongerWorking(CommunicationDeviceException exceptionThatHasCausedTheErrorState) {
            mBroadcaster.communicationDeviceNoLongerWorking(exceptionThatHasCausedTheErrorState);
        }
    };

    public WifiService(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        mContext = context;
        mUncaughtExceptionHandler = uncaughtExceptionHandler;
        initialise();
    }

    /**
     * Runs from the constructor, so an override executes before a subclass's own field
     * initialisers.
     */
    protected void initialise() {
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public final void subscribe(CommunicationSubscription communicationSubscription) {
        mBroadcaster.subscribe(communicationSubscription);
    }

    @Override
    public final void unsubscribe(CommunicationSubscription communicationSubscription) {
        mBroadcaster.unsubscribe(communicationSubscription);
    }

    @Override
    public void open() {
        Logger.d("entered open()");
        // Set only when this call created the server, so only that caller opens it.
        TcpSingleConnectionServer serverToOpen = null;

        synchronized (mMutex) {
            // A second open() while a server exists does nothing.
            if (mTcpSingleConnectionServer == null) {
                mTcpSingleConnectionServer = new TcpSingleConnectionServer(mUncaughtExceptionHandler, PORT, mContext);

                mTcpSingleConnectionServer.disableSSL();

                Logger.d("registering portChangedListener");

                mTcpSingleConnectionServer.registerPortChangedListener(mPortChangedListener);
                // @formatter:off
                mTcpSingleConnectionServer.subscribe(
                        mReaderPassthroughSubscription);
                // @formatter:on

                serverToOpen = mTcpSingleConnectionServer;
            }
        }

        if (serverToOpen != null) {
            // Opened after leaving the lock, so mMutex is not held while the server starts up.
            serverToOpen.open();
        }
    }

    @Override
    public void close() {
        Logger.d("entered close()");
        synchronized (mMutex) {
            if (mTcpSingleConnectionServer != null) {
                Logger.d("stopping registration and unreferencing mTcpSingleConnectionServer");
                // Withdraws the advertisement and detaches the port listener and passthrough
                // before the server closes. Clearing the field afterwards lets the next open()
                // build a new server.
                stopRegistration();
                mTcpSingleConnectionServer.unregisterPortChangedListener(mPortChangedListener);

                // @formatter:off
                mTcpSingleConnectionServer.unsubscribe(
                        mReaderPassthroughSubscription);
                // @formatter:on

                mTcpSingleConnectionServer.close();
                mTcpSingleConnectionServer = null;
            }
        }
    }

    @Override
    public void write(byte[] dataToWrite) {
        // Without an open server the data is dropped silently.
        if (mTcpSingleConnectionServer != null) {
            mTcpSingleConnectionServer.write(dataToWrite);
        }
    }

    @Override
    public void disconnect() {
        // Tears down and rebuilds the server, so peers must reconnect.
        restart();
    }

    /**
     * Synchronized on this instance, which is the same lock onRegistrationFailed takes before
     * clearing the listener.
     */
    protected synchronized void startRegistration(int port) {
        // Cancel any existing registration
        stopRegistration();
        // Create a fresh registration listener.
        initializeRegistrationListener();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();

        // Use the Bluetooth adapter name as endpoint name
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        // With the Bluetooth name "Car", the whitelabel flavor registers "DemoAppLinkProxy - Car"
        // as "_applinkdemo._tcp". Other flavors register "AppLinkProxy - Car" as "_applink._tcp".
        String deviceName = myDevice.getName();

        // The whitelabel flavor registers the demo service.
        if (Objects.equals(BuildConfig.FLAVOR, "whitelabel")) {
            serviceInfo.setServiceName(DEMO_SERVICE_NAME + " - " + deviceName);
            serviceInfo.setServiceType(DEMO_REGISTRATION_TYPE);
        } else {
            serviceInfo.setServiceName(SERVICE_NAME + " - " + deviceName);
            serviceInfo.setServiceType(REGISTRATION_TYPE);
        }

        serviceInfo.setPort(port);
        // The outcome arrives asynchronously through the callbacks of mRegistrationListener.
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    protected void stopRegistration() {
        Logger.d("stopping zero-config service registration");

        // The null check makes repeat calls, and calls made before any registration, a no-op.
        if (mRegistrationListener != null) {
            mNsdManager.unregisterService(mRegistrationListener);
            mRegistrationListener = null;
        }
    }

    /**
     * Each registration gets its own listener object, which NsdManager uses to identify that
     * registration.
     */
    public void initializeRegistrationListener() {
        Logger.d("initializing zero-config service registration");
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo registeredServiceInfo) {
                // Android may have changed the requested name to resolve a conflict.
                Logger.d("Service registered: " + registeredServiceInfo.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logger.d("Service registration failed: " + errorCode);
                synchronized (WifiService.this) {
                    // Clears the field only if it still points to this listener, so a late failure
                    // from an older registration cannot drop a newer one.
                    if (mRegistrationListener == this) {
                        // This listener was never registered, so it must not be unregistered.
                        mRegistrationListener = null;
                    }
                }
                // Recovers by rebuilding the whole server through close() and open().
                restart();
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Logger.d("Service unregistered: " + serviceInfo.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logger.d("Service unregistration failed: " + errorCode);
            }
        };
    }

    /**
     * close() and open() each take mMutex separately, so another thread can act between them.
     */
    private void restart() {
        Logger.d("Connection has been lost. Restarting peer");
        close();
        open();
    }
}
