package com.obsatro.mydrive.applink;

import android.app.Service;
import android.content.Context;
import android.util.Pair;

import com.obsatro.mydrive.applink.datamodel.ApplinkDataModelActivator;
import com.obsatro.mydrive.applink.reset.ResetActivator;
import com.obsatro.mydrive.commons.data.PndRestConfigurationReader;
import com.obsatro.mydrive.distributedsocksserver.commandservice.CommandServiceActivator;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksActivator;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;
import com.obsatro.mydrive.distributedsocksserver.tcp.TcpServiceActivator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.chain.ChainBuilder;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.service.ComponentException;
import nl.sylevia.commons.service.Container;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

/**
 * Base class for building the phone chain of activators.
 *
 * It defines the creation of the activator chain and also registers some activators.
 */
@SuppressWarnings("unused")
@Log(tag = "PhoneChainBuilderBase")
public abstract class PhoneChainBuilderBase implements ChainBuilder {

    protected static final int DEFAULT_PRIORITY = 10;
    /**
     * The loopback host and port 0 are only the starting values of SocksConfiguration.
     * ProxyPortModel reads getServerPort again on every port change.
     */
    protected static final String SOCKS_SERVER_HOST = "127.0.0.1";
    protected static final int SOCKS_SERVER_PORT = 0;

    protected final Context mContext;
    protected final Service mService;
    protected final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    /**
     * Constructor with all necessary parameters for building the phone chain.
     *
     * @param service                   Service used by the chain.
     * @param uncaughtExceptionHandler  Handler used for uncaught exceptions.
     */

    public PhoneChainBuilderBase(final Service service,
                                 final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {

        // A Service is a Context, so the same object is injected under both the Context and the
        // Service type.
        mContext = service;
        mService = service;
        mUncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    /**
     * Registers the activator components that will be created in the chain. These activators are
     * the start components of the chain.
     *
     * Don't forget to call the super when overriding this methode.
     *
     * @param container Container used to create the chain.
     */
    protected void registerComponents(final Container container) {
        container.register(CommandServiceActivator.class);
        container.register(ApplinkDataModelActivator.class);
        container.register(TcpServiceActivator.class);
        container.register(SocksActivator.class);
        container.register(ResetActivator.class);
    }

    /**
     * Creates the injections used in the activator chain and registers them in the container.
     *
     * Don't forget to call the super when overriding this methode.
     *
     * @param queueRegistry Registry of the queues used in the chain.
     * @param container Container used for the chain.
     */
    protected void registerInjections(final NamedQueueRegistry queueRegistry,
                                      final Container container) {

        container.register(Context.class, mContext, DEFAULT_PRIORITY);
        container.register(NamedQueueRegistry.class, queueRegistry, DEFAULT_PRIORITY);
        container.register(Service.class, mService, DEFAULT_PRIORITY);
        container.register(Thread.UncaughtExceptionHandler.class,
                mUncaughtExceptionHandler, DEFAULT_PRIORITY);
        // PndRestConfigurationReader is read each time injections are registered, so every built
        // chain gets its own SocksConfiguration. The pair's host and port become the last two
        // constructor arguments.
        container.register(SocksConfiguration.class, createSocksConfiguration(), DEFAULT_PRIORITY);
    }

    /**
     * Creates and registers the queues in the named queue registry.
     *
     * Don't forget to call the super when overriding this methode.
     *
     * @param queueRegistry Registry used to register the queue after creating them.
     */
    protected void createQueueRegistry(final NamedQueueRegistry queueRegistry) {
        // Core size 0 with no upper bound and a SynchronousQueue means no task waits in a queue.
        // Each task goes straight to an idle thread or a new one, and threads idle for 60 seconds
        // end. The fair queue serves waiting threads in arrival order.
        final NamedQueue socksQueue = addQueue(queueRegistry, new ThreadPoolExecutor(0,
                        Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(true)),
                "SocksQueue created in PhoneChainBuilderBase",
                SocksActivator.class);

        socksQueue.setWaitForCompletion(true);

        // TcpQueue uses the executor NamedQueue makes itself, and waitForCompletion is not set for
        // it.
        addQueue(queueRegistry, "TcpQueue", TcpServiceActivator.class);
    }

    private SocksConfiguration createSocksConfiguration() {
        final Pair<String, Integer> pndRestConfiguration = PndRestConfigurationReader.read(mContext);
        return new SocksConfiguration(SOCKS_SERVER_HOST, SOCKS_SERVER_PORT,
                pndRestConfiguration.first, pndRestConfiguration.second);
    }

    @Override
    public Container buildChain() {
        // Queues must exist before the container is created, because registerInjections injects
        // this registry.
        final NamedQueueRegistry queueRegistry = new NamedQueueRegistry();
        createQueueRegistry(queueRegistry);

        final Container container = createContainer(queueRegistry);
        // The cleanup task is made before the null check, so the queues created above are shut
        // down even when no container could be built.
        final Runnable queueCleanupTask = createQueueCleanupTask(queueRegistry);
        if (container == null) {
            queueCleanupTask.run();
            return null;
        }
        // On success the container holds the cleanup as a shutdown hook instead of running it now.
        container.addShutdownHook(queueCleanupTask);

        return container;
    }

    /**
     * Creates the container for the activator chain using the queue registry and registers the
     * required injections and components.
     *
     * @param queueRegistry Registry of all registered queue used in the chain.
     * @return The container for the activator chain. Can return null.
     */
    protected Container createContainer(final NamedQueueRegistry queueRegistry) {
        Container container = null;

        // Injections are registered before components. Any throwable, ComponentException or
        // otherwise, goes to the handler on the calling thread and null is returned. buildChain
        // then runs the queue cleanup.
        try {
            container = new Container();
            registerInjections(queueRegistry, container);
            registerComponents(container);
        } catch (ComponentException e) {
            mUncaughtExceptionHandler.uncaughtException(
                    Thread.currentThread(), e);
            container = null;
        } catch (Throwable e) {
            mUncaughtExceptionHandler.uncaughtException(
                    Thread.currentThread(), e);
            container = null;
        }

        return container;
    }

    /**
     * Creates a NamedQueue and register this queue into the NamedQueueRegistry.
     *
     * @param queueRegistry Registry used to register the queue after creating them.
     * @param executorService ExecutorService for the queue.
     * @param queueName Name of the queue.
     * @param components Components that will use the queue.
     * @return The created queue. Can return null.
     */
    protected NamedQueue addQueue(final NamedQueueRegistry queueRegistry,
                                  final ExecutorService executorService, final String queueName,
                                  final Class<?>... components) {

        NamedQueue namedQueue = null;
        // With null or no components, no queue is created and null is returned. Callers that pass
        // components always get a queue.
        if (components != null && components.length > 0) {

            namedQueue = new NamedQueue(executorService, queueName, mUncaughtExceptionHandler);
            // Every listed component is mapped to the same queue instance, so they share one
            // executor.
            for (Class<?> component : components) {
                queueRegistry.register(component, namedQueue);
            }
        }
        return namedQueue;
    }

    /**
     * Creates a NamedQueue and register this queue into the NamedQueue registry.
     *
     * @param queueRegistry Registry used to register the queue after creating them.
     * @param queueName Name of the queue.
     * @param components Components that will use the queue.
     * @return The created queue. Can return null.
     */
    protected NamedQueue addQueue(final NamedQueueRegistry queueRegistry, final String queueName,
                                  final Class<?>... components) {

        NamedQueue namedQueue = null;
        if (components != null && components.length > 0) {

            namedQueue = new NamedQueue(queueName, mUncaughtExceptionHandler);
            for (Class<?> component : components) {
                queueRegistry.register(component, namedQueue);
            }
        }
        return namedQueue;
    }

    /**
     * Creates a runnable that, on a separate thread, shuts down all queues and clears the queue
     * registry.
     *
     * @param queueRegistry Registry of all registered queue used in the chain.
     *
     * @return Runnable containing the cleaning task.
     */
    protected Runnable createQueueCleanupTask(final NamedQueueRegistry queueRegistry) {

        final Runnable cleanTask = new Runnable() {

            @Override
            public void run() {

                // Shutdown runs on a new thread, so the caller, such as a container shutdown hook,
                // returns without waiting for the queues to stop.
                final Thread cleaningThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        for(NamedQueue namedQueue : queueRegistry.getAllQueues()) {
                            namedQueue.shutdown();
                        }
                        // The registry is cleared only after every queue has been told to shut
                        // down.
                        queueRegistry.clear();
                    }
                });
                cleaningThread.start();
            }
        };
        return cleanTask;
    }
}
