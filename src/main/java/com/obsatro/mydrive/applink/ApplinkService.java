/*
 * Keeps the applink chain running while a condition checker says it should. onCreate builds the
 * notification and a checker that is handed a proxy of this service built over the lifecycle
 * queue, and the checker drives shouldStartApplink, shouldStopApplink and the notification
 * callbacks. Starting picks a chain builder for the user's connectivity type and posts the build
 * and start of its container to the handler; stopping posts the container's shutdown. Disconnect
 * requests come from a start intent or an event-bus command and are passed to the container's
 * CommunicationDevice. Chain failures reach bound clients through ApplinkBinder.
 */
package com.obsatro.mydrive.applink;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.applink.notification.ApplinkNotification;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.DisconnectCommunicationPeerCommand;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.sylevia.commons.chain.ChainBuilder;
import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.service.Container;
import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueue;

/**
 * Service that builds and runs the applink chain for the selected connectivity type.
 */
@Log(tag = "ApplinkService")
public class ApplinkService extends Service implements ApplinkServiceLifecycleConditionChecker.BuildChainPreconditionsCallback {
    /**
     * Action a start intent carries to ask for the connected peer to be disconnected;
     * onStartCommand checks for it.
     */
    public static final String ACTION_DISCONNECT = "com.obsatro.mydrive.applink.DISCONNECT";
    /**
     * One binder is returned to every client and is also used to push failures to its subscribers.
     */
    private final ApplinkBinder applinkBinder = new ApplinkBinder();

    /**
     * Builder of the chain that is currently selected. Its class tells startConnectivityService
     * whether a new builder is needed; shutdownService sets it to null.
     */
    private ChainBuilder chainBuilder;
    /**
     * Running container from the last successful buildChain, or null before the first start or
     * once a posted shutdown has run.
     */
    private Container container;
    /**
     * Created in onCreate, so posted runnables run on the looper of the thread that called
     * onCreate.
     */
    private Handler handler;
    private final StickyEventBus eventBus = StickyEventBusRegistry.get("ModelEventBus");

    private NamedQueue lifecycleQueue;
    private ApplinkServiceLifecycleConditionChecker lifecycle;

    /**
     * Handed to both chain builders, so failures inside the chain are logged and forwarded to
     * binder subscribers.
     */
    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logger.e(ex, "Fatal error, got uncaught exception. Will restart ApplinkService");
            // This exception does not bubble up higher,
            // so we pass on the error to AppLinkBinder
            applinkBinder.applinkFailed(ex);
        }
    };

    private ApplinkNotification notification;

    /**
     * Added as a container shutdown hook so the service leaves the event bus whenever the
     * container it registered for shuts down.
     */
    private final Runnable unsubscribeEventBusShutdownHook =  new Runnable() {
        @Override
        public void run() {
            eventBus.unregister(ApplinkService.this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler();
        lifecycleQueue = new NamedQueue("Applink Lifecycle");

        notification = new ApplinkNotification(this, this);
        // Starts out showing a disconnected status until the checker reports the notification
        // condition.
        notification.setConnectStatus(false);

        lifecycle = new ApplinkServiceLifecycleConditionChecker(
                this,
                AsyncProxyCreator.createAsyncProxy(this, lifecycleQueue));
        // start runs the first evaluation, so shouldStartApplink can follow straight away.
        lifecycle.start();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The disconnect runs on lifecycleQueue, the same queue the checker's callbacks are routed
        // through.
        if (isPndDisconnectIntent(intent)) {
            lifecycleQueue.execute(new Runnable() {
                @Override
                public void run() {
                    disconnectPnd();
                }
            });
        }
        // Every start command makes the notification visible, whether or not it carried the
        // disconnect action.
        notification.setVisible(true);
        return START_STICKY;
    }

    /**
     * Only delivered while the service is registered on the bus, that is from a chain start until
     * its container's shutdown hook runs.
     */
    @Subscribe
    public void disconnectPnd(DisconnectCommunicationPeerCommand disconnectCommunicationPeerCommand) {
        disconnectPnd();
    }

    private void disconnectPnd() {
        if (container != null) {
            final CommunicationDevice communicationDevice = container.getService(CommunicationDevice.class);
            if (communicationDevice != null) {
                communicationDevice.disconnect();
            }
        }
    }

    private boolean isPndDisconnectIntent(Intent intent) {
       // The intent may be null, because START_STICKY lets the system restart the service without
       // one.
       return intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_DISCONNECT);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return applinkBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        //Nothing to do here..
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go to onRebind instead of onBind.
        return true; //onRebind is enabled
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The checker is cancelled first so no further callbacks arrive, and the queue is shut
        // down last.
        lifecycle.cancel();
        lifecycle = null;
        notification.destroy();
        lifecycleQueue.shutdown();
    }

    @Override
    public void shouldStartApplink() {
        startConnectivityService();
    }


    /**
     * synchronized with stopConnectivityService so choosing a builder and clearing it cannot
     * interleave. Example: the preference is BLUETOOTH and a WiFi builder is present, so the WiFi
     * chain is shut down, a Bluetooth builder replaces it and is started. With OFF, recreateChain
     * stays true and the current builder, possibly null, is passed on.
     */
    private synchronized void startConnectivityService() {
        UserPreferences userPreferences = UserPreferences.getInstance(this);
        UserPreferences.ConnectivityType connectivityType = userPreferences.getConnectivityType();

        // Other connectivity types start the current chain builder, if any
        boolean recreateChain = true;

        if (connectivityType == UserPreferences.ConnectivityType.BLUETOOTH) {
            recreateChain = createBluetoothChain();
        } else if (connectivityType == UserPreferences.ConnectivityType.WIFI) {
            recreateChain = createWifiChain();
        }

        if (recreateChain) {
            startService(chainBuilder);
        }
    }

    /**
     * Returns false when a Bluetooth builder is already in place, so a running chain of the same
     * type is not restarted.
     */
    private boolean createBluetoothChain() {
        if (chainBuilder != null) {
            if (chainBuilder instanceof PhoneChainBuilderBluetooth) {
                return false;
            } else {
                shutdownService();
            }
        }

        chainBuilder = new PhoneChainBuilderBluetooth(this, mUncaughtExceptionHandler);
        return true;
    }

    private boolean createWifiChain() {
        if (chainBuilder != null) {
            if (chainBuilder instanceof PhoneChainBuilderWifi) {
                return false;
            } else {
                shutdownService();
            }
        }

        chainBuilder = new PhoneChainBuilderWifi(this, mUncaughtExceptionHandler);
        return true;
    }

    /**
     * The shutdown is posted while the builder is cleared at once; a startService posted
     * afterwards runs on the same looper after this shutdown, so the old container stops before
     * the new one is built.
     */
    private void shutdownService() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The field is cleared before shutDown so disconnectPnd sees null rather than a
                // container that is stopping.
                final Container cnt = container;
                container = null;
                if (cnt != null) {
                    cnt.shutDown();
                }
            }
        });

        chainBuilder = null;
    }

    private void startService(final ChainBuilder chainBuilder) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null builder, from OFF with nothing selected, starts nothing.
                if (chainBuilder != null) {
                    // Registration happens before the chain starts, so disconnect commands
                    // arriving while it runs are received.
                    subscribeForDisconnectRequest();
                    createAndStartContainer(chainBuilder);
                }
            }
        });
    }

    private void createAndStartContainer(final ChainBuilder chainBuilder) {
        container = chainBuilder.buildChain();
        // When buildChain gives null, subscribers get an IllegalStateException and the container
        // stays null.
        if(container==null){
            applinkBinder.applinkFailed(new IllegalStateException("Could not start applink"));
        }
        else {
            container.addShutdownHook(unsubscribeEventBusShutdownHook);
            container.start();
        }
    }

    private void subscribeForDisconnectRequest() {
        eventBus.register(this);
    }

    @Override
    public void shouldStopApplink() {
        stopConnectivityService();
    }

    private synchronized void stopConnectivityService() {
        shutdownService();
    }

    @Override
    public void shouldDisplayNotification() {
        // The notification's connect status follows the checker's notification condition.
        notification.setConnectStatus(true);
    }

    @Override
    public void shouldNotDisplayNotification() {
        notification.setConnectStatus(false);
    }
}
