/*
 * Builds nl.sylevia Containers by hand and checks how they wire the applink components. chain()
 * registers the application context, a NamedQueueRegistry, an uncaught-exception handler, a
 * SocksConfiguration and a fake CommunicationDevice as services. The first test adds the
 * activators and ResetProbe in reverse dependency order, starts the container, and reads back
 * services, the injected collections and the device's subscriptions. It then checks that shutDown
 * runs the added hook. The second test shows that an unmet dependency is reported to the handler
 * rather than thrown, and that register refuses a class without @Component.
 */
package com.obsatro.mydrive.applink;

import android.content.Context;

import com.obsatro.mydrive.applink.reset.ResetActivator;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.CommandServiceActivator;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksActivator;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;
import com.obsatro.mydrive.distributedsocksserver.tcp.TcpServiceActivator;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.service.ComponentException;
import nl.sylevia.commons.service.Container;
import nl.sylevia.commons.service.ImmediateReset;
import nl.sylevia.commons.service.Many;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The applink chain's components, wired and activated in the container as PhoneChainBuilderBase registers them. */
@RunWith(RobolectricTestRunner.class)
public class ApplinkChainContainerTest {

    /**
     * The handler may be called off the test thread while the test reads the list, so the list is
     * a CopyOnWriteArrayList.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable throwable) {
            uncaught.add(throwable);
        }
    };
    /**
     * JUnit creates a new instance for each test method, so each test gets its own registry, its
     * own queues and its own fake device.
     */
    private final NamedQueueRegistry queues = new NamedQueueRegistry();
    private final FakeDevice device = new FakeDevice();

    @Before
    public void setUp() {
        // Each queue is keyed by an activator class. The registry is filled before chain() hands
        // it to the container, so the queues exist when the activators start.
        queues.register(CommandServiceActivator.class, new NamedQueue("CommunicationQueue"));
        queues.register(TcpServiceActivator.class, new NamedQueue("TcpQueue"));
        queues.register(SocksActivator.class, new NamedQueue("SocksQueue"));
    }

    @After
    public void tearDown() {
        // as PhoneChainBuilderBase's cleanup: the queues' long-running tasks end with the shutdown
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The shutdowns run on a thread that is never joined, so tearDown returns without
                // waiting for any queue to stop.
                for (final NamedQueue queue : queues.getAllQueues()) {
                    queue.shutdown();
                }
            }
        }).start();
    }

    /**
     * Only the environment is registered here, each service with the value 10. The components are
     * added by each test, so chain() can be reused with different component sets.
     */
    private Container chain() {
        final Container container = new Container();
        container.register(Context.class, RuntimeEnvironment.getApplication(), 10);
        container.register(NamedQueueRegistry.class, queues, 10);
        container.register(Thread.UncaughtExceptionHandler.class, handler, 10);
        container.register(SocksConfiguration.class, new SocksConfiguration("127.0.0.1", 0, "127.0.0.1", 8080), 10);
        container.register(CommunicationDevice.class, device, 10);
        return container;
    }

    @Test
    public void componentsAreActivatedInDependencyOrderWithTheirInjections() {
        final Container container = chain();
        // registered in the reverse of their dependencies
        container.register(ResetProbe.class);
        container.register(ResetActivator.class);
        container.register(SocksActivator.class);
        container.register(CommandServiceActivator.class);
        container.register(TcpServiceActivator.class);
        final List<String> hooks = new ArrayList<>();
        container.addShutdownHook(new Runnable() {
            @Override
            public void run() {
                hooks.add("hook");
            }
        });
        // start resolves the dependencies and activates the components, which is when
        // ResetProbe.activate fills its static fields.
        container.start();

        // A component that fails during start is reported to the handler, not thrown, so an empty
        // list is the proof that every activation succeeded.
        assertTrue(uncaught.isEmpty());
        assertNotNull(container.getService(EventDrivenCommandService.class));
        assertNotNull(container.getService(TcpServer.class));
        assertSame(device, container.getService(CommunicationDevice.class));
        // Many<ImmediateReset>: the resets of the command service, the TCP server and SOCKS
        assertEquals(3, ResetProbe.resets);
        assertSame(container.getService(EventDrivenCommandService.class), ResetProbe.commandService);
        // ResetActivator listens to the link and resets everyone when it closes
        assertTrue(device.subscribers.size() >= 2);

        // Comparing with a one-element list shows the hook ran exactly once on shutDown.
        container.shutDown();
        assertEquals(Arrays.asList("hook"), hooks);
    }

    @Test
    public void aMissingServiceGoesToTheUncaughtExceptionHandler() {
        // This container does not use chain(): only the handler is registered, so ResetActivator's
        // CommunicationDevice cannot be supplied.
        final Container container = new Container();
        container.register(Thread.UncaughtExceptionHandler.class, handler, 10);
        container.register(ResetActivator.class); // nothing gives it a CommunicationDevice
        // start does not throw for the unmet dependency; the error arrives at the handler instead.
        container.start();
        assertEquals(1, uncaught.size());
        assertTrue(uncaught.get(0) instanceof ComponentException);
        try {
            // Unlike a missing service, a non-component class is refused at once, by register
            // itself.
            container.register(String.class);
            fail("a class that is not a @Component is refused");
        } catch (ComponentException expected) {
            // expected
        }
    }

    /** Looks at what the container injects. */
    @Component
    public static class ResetProbe {
        /**
         * The container creates the probe, so the results are kept in static fields for the test
         * to read. Both are set again on each activation.
         */
        static int resets;
        static EventDrivenCommandService commandService;

        @Consumes
        public Many<ImmediateReset> resetCallbacks;
        @Consumes
        public EventDrivenCommandService service;

        @Activate
        public void activate() {
            // The count restarts at zero on each activation, so a second activation cannot add to
            // the first.
            resets = 0;
            // Many is only iterated here, so the count is taken by walking it.
            for (final ImmediateReset ignored : resetCallbacks) {
                resets++;
            }
            commandService = service;
        }
    }

    /**
     * Records subscriptions so that the test can check that components subscribed to the link;
     * every other method does nothing.
     */
    private static class FakeDevice implements CommunicationDevice {
        /**
         * Components may subscribe from another thread while the test reads the list.
         */
        final List<CommunicationSubscription> subscribers = new CopyOnWriteArrayList<>();

        @Override public void open() { }
        @Override public void disconnect() { }
        @Override public void close() { }
        @Override public void subscribe(final CommunicationSubscription s) { subscribers.add(s); }
        @Override public void unsubscribe(final CommunicationSubscription s) { subscribers.remove(s); }
        @Override public void write(final byte[] data) { }
    }
}
