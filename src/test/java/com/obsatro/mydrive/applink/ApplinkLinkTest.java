/*
 * Drives the Wi-Fi chain from PhoneChainBuilderWifi against ApplinkHeadUnit, which plays the car
 * over local sockets. The first test starts the chain itself, then checks the version and
 * device-id exchange, a keep-alive, and a fresh listening port after the car leaves. The other two
 * call support.startWifiChainWithCar. They send SOCKS-style channels from the car to a local echo
 * server, and send a phone socket through the chain's local SOCKS proxy. Each test shares an
 * ApplinkTestSupport, whose stop() in tearDown shuts the chain down and closes the car and the
 * echo server. Every test ends by checking that no uncaught exception reached the handler.
 */
package com.obsatro.mydrive.applink;

import com.obsatro.commons.idx.IdxPortAccessor;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;

import android.app.Service;

import com.obsatro.mydrive.communication.common.events.ApplinkDeviceId;
import com.obsatro.mydrive.communication.common.events.ApplinkVersion;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.robolectric.Robolectric;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import standin.headunit.ApplinkHeadUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The link transport (server, versions, keep-alive), and SOCKS over it: the car reaches servers through the phone, and apps on the phone reach the car's side. */
@RunWith(RobolectricTestRunner.class)
public class ApplinkLinkTest {
    private final ApplinkTestSupport support = new ApplinkTestSupport();

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void theLinkExchangesVersionsKeepsAliveAndReopensForTheNextCar() throws Exception {
        // get() returns the service without running its lifecycle, so no chain of the service's
        // own starts; the test builds one instead.
        final Service service = Robolectric.buildService(ApplinkService.class).get();
        // stop() needs the service to find the listening port if the chain's shutdown hangs.
        support.service = service;
        support.container = new PhoneChainBuilderWifi(service, support.handler).buildChain();
        support.container.start();
        // Taken right after start, this is the time base for the keep-alive wait below.
        final long started = System.currentTimeMillis();
        final int port = ApplinkHeadUnit.discoverPort(service, 5000);
        ApplinkHeadUnit car = ApplinkHeadUnit.connect(port);

        // the car speaks first: its version; the phone answers with its own and its device id
        car.sendVersion(1, 2);
        // The first information frame is the phone's version reply, checked byte for byte against
        // the same array as the later connections.
        final ApplinkHeadUnit.Frame version = car.awaitInformation(5000);
        assertEquals(ApplinkHeadUnit.PROXY, version.target);
        assertEquals(-1, version.channel);
        assertArrayEquals(new byte[]{0, 1, 1}, version.payload);
        final byte[] deviceId = car.awaitInformation(5000).payload;
        assertEquals(1, deviceId[0]);
        // deviceId[1] must equal the bytes after the first two: a 7-byte payload has 5 there.
        assertEquals(deviceId.length - 2, deviceId[1]);
        // The car's version reaches the phone as a sticky ApplinkVersion; its minor version is the
        // 2 sent above.
        final ApplinkVersion carVersion = EventBus.getDefault().getStickyEvent(ApplinkVersion.class);
        assertEquals(2, carVersion.getMinorVersion());
        car.sendDeviceId("car-1");
        ApplinkDeviceId carId = null;
        // Polls for up to 50 × 100 ms = 5 s, and keeps waiting while the sticky event exists but
        // still has a null device id.
        for (int i = 0; i < 50 && (carId == null || carId.getDeviceId() == null); i++) {
            Thread.sleep(100);
            carId = EventBus.getDefault().getStickyEvent(ApplinkDeviceId.class);
        }
        assertEquals("car-1", carId.getDeviceId());
        car.sendKeepAlive();

        // the phone's keep-alive comes 10 s after the chain started
        while (car.keepAlivesReceived() == 0 && System.currentTimeMillis() - started < 12000) {
            Thread.sleep(100);
        }
        assertEquals(1, car.keepAlivesReceived());


        // the car goes: the phone listens again, on a new port, and serves the next car
        car.close();
        int next = -1;
        // Up to 100 polls of 50 ms each. Polling goes on while no port is announced or the old
        // port is still announced, because the phone must listen on a new one.
        for (int i = 0; i < 100 && (next <= 0 || next == port); i++) {
            next = ApplinkHeadUnit.discoverPort(service, 50);
        }
        assertTrue(next > 0 && next != port);
        car = ApplinkHeadUnit.connect(next);
        // Given to support so that stop() closes this second car; the first was closed above.
        support.car = car;
        car.sendVersion(1, 1);
        // The phone answers the second car with the same version bytes, although this car sent
        // minor version 1.
        assertArrayEquals(new byte[]{0, 1, 1}, car.awaitInformation(5000).payload);
        assertTrue(support.uncaught.isEmpty());
    }

    @Test
    public void theCarReachesALocalServerThroughThePhone() throws Exception {
        final int echoPort = support.startEchoServer();
        final ApplinkHeadUnit car = support.startWifiChainWithCar();

        final ApplinkHeadUnit.Channel channel = car.open("localhost", echoPort);
        final byte[] reply = channel.awaitReply(5000);
        // The second byte of the reply is the reply code, and 0 means the CONNECT was granted.
        assertEquals("CONNECT granted", 0, reply[1]);
        channel.write("GET / HTTP/1.0\r\n\r\n".getBytes());
        // 23 bytes = 5 for "echo:" + 18 for the request.
        assertEquals("echo:GET / HTTP/1.0\r\n\r\n", new String(channel.awaitData(23, 5000)));
        boolean written = false;
        // Up to 50 rounds, sleeping 100 ms after each. Every round rescans all frames for a
        // DATAWRITTEN on this channel.
        for (int i = 0; i < 50 && !written; i++, Thread.sleep(100)) {
            for (final ApplinkHeadUnit.Frame frame : car.frames()) {
                written |= frame.code == ApplinkHeadUnit.DATAWRITTEN && frame.channel == channel.id;
            }
        }
        assertTrue("the phone acknowledges the car's DATA", written);
        channel.close();

        // a host off the whitelist is refused: REP=2, then CLOSE
        final ApplinkHeadUnit.Channel refused = car.open("example.org", 80);
        assertEquals(2, refused.awaitReply(5000)[1]);
        assertTrue(refused.awaitClosedByPhone(5000));

        // the head unit's IDX port 30002 goes to the phone's own IDX server
        IdxPortAccessor.setIdxPort(RuntimeEnvironment.getApplication(), echoPort);
        final ApplinkHeadUnit.Channel idx = car.open("127.0.0.1", 30002);
        assertEquals(0, idx.awaitReply(5000)[1]);
        idx.write("idx".getBytes());
        // 8 bytes = 5 for "echo:" + 3 for "idx".
        assertEquals("echo:idx", new String(idx.awaitData(8, 5000)));
        assertTrue(support.uncaught.isEmpty());
    }

    @Test
    public void anAppOnThePhoneReachesAServerBehindTheCar() throws Exception {
        final int echoPort = support.startEchoServer();
        support.startWifiChainWithCar();
        // Read after start; the assert expects the chain to have put a real listening port into
        // the configuration.
        final int proxyPort = support.container.getService(SocksConfiguration.class).getServerPort();
        assertTrue("the local SOCKS proxy listens", proxyPort > 0);

        // The JDK performs the SOCKS handshake with the proxy, so the app code sees an ordinary
        // socket to the echo server.
        final Socket app = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", proxyPort)));
        app.connect(new InetSocketAddress("127.0.0.1", echoPort), 5000);
        app.getOutputStream().write("hello car".getBytes());
        // 14 bytes = 5 for "echo:" + 9 for "hello car".
        final byte[] answer = new byte[14];
        final InputStream in = app.getInputStream();
        int read = 0;
        // read may return fewer bytes than asked, so reading goes on until all 14 bytes have
        // arrived.
        while (read < answer.length) {
            read += in.read(answer, read, answer.length - read);
        }
        assertArrayEquals("echo:hello car".getBytes(), answer);
        app.close();
        assertTrue(support.uncaught.isEmpty());
    }
}
