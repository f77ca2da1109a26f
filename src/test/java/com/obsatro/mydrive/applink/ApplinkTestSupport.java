package com.obsatro.mydrive.applink;

import android.app.Service;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.service.Container;
import standin.headunit.ApplinkHeadUnit;

import static org.junit.Assert.assertTrue;

/** The phone's Wi-Fi chain as ApplinkService builds it, the car connected to it, and a TCP echo server. */
final class ApplinkTestSupport {
    /**
     * Throwables from chain threads are collected here rather than lost, so a test can check them
     * afterwards.
     */
    final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable throwable) {
            uncaught.add(throwable);
        }
    };
    Container container;
    Service service;
    ApplinkHeadUnit car;
    ServerSocket echo;

    /** Builds and starts the Wi-Fi chain, connects the car and exchanges versions. */
    ApplinkHeadUnit startWifiChainWithCar() throws Exception {
        service = Robolectric.buildService(ApplinkService.class).get();
        container = new PhoneChainBuilderWifi(service, handler).buildChain();
        container.start();
        // A port above 0 means the phone announced its link server within the 5000 timeout.
        final int port = ApplinkHeadUnit.discoverPort(service, 5000);
        assertTrue("the phone announces its link server", port > 0);
        car = ApplinkHeadUnit.connect(port);
        // as a car would, it says its version again while the phone's link is still coming up
        ApplinkHeadUnit.Frame version = null;
        // Up to 4 attempts of 3000 each, so about 12 s at worst before the check below fails.
        for (int attempt = 0; attempt < 4 && version == null; attempt++) {
            car.sendVersion(1, 1);
            version = car.awaitInformation(3000);
        }
        // A second information frame must also follow within 5000.
        assertTrue(version != null && car.awaitInformation(5000) != null);
        return car;
    }

    /** A TCP server on 127.0.0.1 that answers every chunk with "echo:" + the chunk. */
    int startEchoServer() throws IOException {
        // Port 0 lets the system choose a free port, which getLocalPort returns.
        echo = new ServerSocket(0);
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clients are served one at a time. The loop ends only when accept throws
                    // because stop closed the socket.
                    while (true) {
                        final Socket client = echo.accept();
                        final InputStream in = client.getInputStream();
                        final OutputStream out = client.getOutputStream();
                        final byte[] buffer = new byte[4096];
                        int n;
                        // Each chunk read is prefixed on its own, so how the client's data is
                        // split into reads decides where the prefixes appear.
                        while ((n = in.read(buffer)) > 0) {
                            out.write("echo:".getBytes());
                            out.write(buffer, 0, n);
                        }
                        client.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive if the socket is never closed.
        thread.setDaemon(true);
        thread.start();
        return echo.getLocalPort();
    }

    /** Shuts the chain down before the car goes, so that no chain of this test listens for the next car. */
    void stop() throws IOException, InterruptedException {
        if (container != null) {
            // shutDown runs on its own thread so the join timeouts bound the wait.
            final Thread shutDown = new Thread(container::shutDown);
            shutDown.start();
            shutDown.join(5000);
            if (shutDown.isAlive() && service != null) {
                // the phone lost its car and waits for the next one: a car that comes lets the chain close
                final int port = ApplinkHeadUnit.discoverPort(service, 1000);
                if (port > 0) {
                    // Connecting and closing at once is enough to play the next car.
                    new Socket("127.0.0.1", port).close();
                }
            }
            shutDown.join(20000);
        }
        // The car is closed only after the chain, as the class comment requires.
        if (car != null) {
            car.close();
        }
        if (echo != null) {
            echo.close();
        }
    }
}
