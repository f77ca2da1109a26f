/*
 * Stand-in for the car head unit's applink side (the car end of the link that ApplinkService's chain serves). It
 * connects to the phone's link server (Wi-Fi chain: TCP on 127.0.0.1 at the port the phone announces through NSD;
 * Bluetooth chain: an RFCOMM connection through Robolectric's Bluetooth shadows, see HeadUnitBluetooth) and speaks
 * the applink frames: [length u16][target bit5 | command bits0-4][channel u32][payload], big-endian.
 * Its SERVICE half answers the phone's CONNECTs by opening real TCP connections from here (the servers "behind the
 * car"); its PROXY half opens channels to the phone (the car reaching the internet through the phone). Version and
 * device id INFORMATION and keep-alives from the phone are kept for whoever drives it.
 */
package standin.headunit;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplinkHeadUnit implements Closeable {
    public static final int KEEPALIVE = 0, CONNECT = 1, CONNECTREPLY = 2, DATA = 3, DATAWRITTEN = 4, CLOSE = 5,
            INFORMATION = 6;
    /** Targets: the half that must handle a frame. */
    public static final int SERVICE = 0, PROXY = 1;

    /** One applink frame. */
    public static final class Frame {
        public final int code;
        public final int target;
        public final int channel;
        public final byte[] payload;

        Frame(final int code, final int target, final int channel, final byte[] payload) {
            this.code = code;
            this.target = target;
            this.channel = channel;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "Frame[code=" + code + ", target=" + target + ", channel=" + channel + ", " + payload.length + " bytes]";
        }
    }

    /** A channel the car's PROXY half opened through the phone. */
    public final class Channel {
        public final int id;
        private final BlockingQueue<byte[]> mReply = new LinkedBlockingQueue<>();
        private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
        private volatile boolean mClosedByPhone;

        Channel(final int id) {
            this.id = id;
        }

        /** The SOCKS5 reply the phone sent (REP is byte 1), or null if none came in time. */
        public byte[] awaitReply(final long millis) throws InterruptedException {
            return mReply.poll(millis, TimeUnit.MILLISECONDS);
        }

        public void write(final byte[] data) throws IOException {
            send(DATA, SERVICE, id, data);
        }

        public void close() throws IOException {
            send(CLOSE, SERVICE, id, new byte[0]);
        }

        /** Waits until the phone sent at least {@code count} bytes on this channel, or it closed; returns them. */
        public byte[] awaitData(final int count, final long millis) throws InterruptedException {
            final long end = System.currentTimeMillis() + millis;
            synchronized (this) {
                while (mReceived.size() < count && !mClosedByPhone && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
                return mReceived.toByteArray();
            }
        }

        public boolean awaitClosedByPhone(final long millis) throws InterruptedException {
            final long end = System.currentTimeMillis() + millis;
            synchronized (this) {
                while (!mClosedByPhone && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
                return mClosedByPhone;
            }
        }

        synchronized void received(final byte[] data) {
            mReceived.write(data, 0, data.length);
            notifyAll();
        }

        synchronized void closedByPhone() {
            mClosedByPhone = true;
            notifyAll();
        }
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private final Closeable mLink;
    private final Thread mReader;
    private final AtomicInteger mNextChannel = new AtomicInteger(1);
    private final Map<Integer, Channel> mProxyChannels = new ConcurrentHashMap<>();
    private final Map<Integer, Socket> mServiceSockets = new ConcurrentHashMap<>();
    private final BlockingQueue<Frame> mInformation = new LinkedBlockingQueue<>();
    private final List<Frame> mFrames = new CopyOnWriteArrayList<>();
    private final AtomicInteger mKeepAlives = new AtomicInteger();
    private volatile boolean mLinkClosed;

    public ApplinkHeadUnit(final InputStream in, final OutputStream out, final Closeable link) {
        mIn = in;
        mOut = out;
        mLink = link;
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "ApplinkHeadUnit reader");
        mReader.setDaemon(true);
        mReader.start();
    }

    /** Wi-Fi chain: connects to the phone's link server on 127.0.0.1. */
    public static ApplinkHeadUnit connect(final int port) throws IOException {
        final Socket socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        socket.setTcpNoDelay(true);
        return new ApplinkHeadUnit(socket.getInputStream(), socket.getOutputStream(), socket);
    }

    /**
     * Finds the phone's link server as the car browses DNS-SD for it: the port of the service the phone registered
     * (type {@code _applinkdemo._tcp}, named after the phone's Bluetooth name) with NsdManager (Robolectric's).
     */
    public static int discoverPort(final Context context, final long millis) throws InterruptedException {
        final ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        final NsdServiceInfo wanted = new NsdServiceInfo();
        wanted.setServiceName("DemoAppLinkProxy - " + BluetoothAdapter.getDefaultAdapter().getName());
        wanted.setServiceType("_applinkdemo._tcp");
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            final NsdManager.RegistrationListener listener = nsd.getRegistrationListener(wanted);
            final NsdServiceInfo registered = listener == null ? null : nsd.getRegisteredServiceInfo(listener);
            if (registered != null) {
                return registered.getPort();
            }
            Thread.sleep(20);
        }
        return -1;
    }

    /** Sends the car's protocol version, as the car does first on a new link. */
    public void sendVersion(final int major, final int minor) throws IOException {
        send(INFORMATION, SERVICE, -1, new byte[]{0, (byte) major, (byte) minor});
    }

    public void sendDeviceId(final String deviceId) throws IOException {
        final byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
        final byte[] payload = new byte[id.length + 2];
        payload[0] = 1;
        payload[1] = (byte) id.length;
        System.arraycopy(id, 0, payload, 2, id.length);
        send(INFORMATION, SERVICE, -1, payload);
    }

    public void sendKeepAlive() throws IOException {
        send(KEEPALIVE, SERVICE, -1, new byte[0]);
    }

    /** The next INFORMATION frame from the phone, or null. */
    public Frame awaitInformation(final long millis) throws InterruptedException {
        return mInformation.poll(millis, TimeUnit.MILLISECONDS);
    }

    public int keepAlivesReceived() {
        return mKeepAlives.get();
    }

    /** Every frame the phone sent so far. */
    public List<Frame> frames() {
        return mFrames;
    }

    /** Opens a channel to host:port through the phone (SOCKS5 CONNECT, domain name address). */
    public Channel open(final String host, final int port) throws IOException {
        final byte[] name = host.getBytes(StandardCharsets.US_ASCII);
        final byte[] request = new byte[7 + name.length];
        request[0] = 5;
        request[1] = 1;
        request[3] = 3;
        request[4] = (byte) name.length;
        System.arraycopy(name, 0, request, 5, name.length);
        request[5 + name.length] = (byte) (port >> 8);
        request[6 + name.length] = (byte) port;
        final Channel channel = new Channel(mNextChannel.getAndIncrement());
        mProxyChannels.put(channel.id, channel);
        send(CONNECT, SERVICE, channel.id, request);
        return channel;
    }

    public boolean isLinkClosed() {
        return mLinkClosed;
    }

    @Override
    public void close() throws IOException {
        mLinkClosed = true;
        mLink.close();
        for (final Socket socket : mServiceSockets.values()) {
            socket.close();
        }
    }

    public synchronized void send(final int code, final int target, final int channel, final byte[] payload)
            throws IOException {
        final byte[] frame = new byte[7 + payload.length];
        frame[0] = (byte) (payload.length >> 8);
        frame[1] = (byte) payload.length;
        frame[2] = (byte) ((target << 5) | (code & 0x1F));
        frame[3] = (byte) (channel >> 24);
        frame[4] = (byte) (channel >> 16);
        frame[5] = (byte) (channel >> 8);
        frame[6] = (byte) channel;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        mOut.write(frame);
        mOut.flush();
    }

    private void readLoop() {
        final DataInputStream in = new DataInputStream(mIn);
        try {
            while (true) {
                final int length = in.readUnsignedShort();
                final int head = in.readUnsignedByte();
                final int channel = in.readInt();
                final byte[] payload = new byte[length];
                in.readFully(payload);
                final Frame frame = new Frame(head & 0x1F, (head >> 5) & 1, channel, payload);
                mFrames.add(frame);
                if (frame.target == PROXY) {
                    toProxyHalf(frame);
                } else {
                    toServiceHalf(frame);
                }
            }
        } catch (IOException e) {
            mLinkClosed = true;
            for (final Channel channel : mProxyChannels.values()) {
                channel.closedByPhone();
            }
        }
    }

    /** Frames for the car's PROXY half: replies on the channels it opened, and link-wide information. */
    private void toProxyHalf(final Frame frame) {
        final Channel channel = mProxyChannels.get(frame.channel);
        switch (frame.code) {
            case KEEPALIVE:
                mKeepAlives.incrementAndGet();
                break;
            case INFORMATION:
                mInformation.add(frame);
                break;
            case CONNECTREPLY:
                if (channel != null) {
                    channel.mReply.add(frame.payload);
                }
                break;
            case DATA:
                if (channel != null) {
                    channel.received(frame.payload);
                }
                break;
            case CLOSE:
                if (channel != null) {
                    mProxyChannels.remove(frame.channel);
                    channel.closedByPhone();
                }
                break;
            default:
                break;
        }
    }

    /** Frames for the car's SERVICE half: the phone's own connections to servers behind the car. */
    private void toServiceHalf(final Frame frame) throws IOException {
        switch (frame.code) {
            case CONNECT:
                connectForPhone(frame.channel, frame.payload);
                break;
            case DATA: {
                final Socket socket = mServiceSockets.get(frame.channel);
                if (socket != null) {
                    socket.getOutputStream().write(frame.payload);
                    send(DATAWRITTEN, PROXY, frame.channel,
                            new byte[]{(byte) (frame.payload.length >> 8), (byte) frame.payload.length});
                }
                break;
            }
            case CLOSE: {
                final Socket socket = mServiceSockets.remove(frame.channel);
                if (socket != null) {
                    socket.close();
                }
                break;
            }
            default:
                break;
        }
    }

    /** A SOCKS5 CONNECT from the phone: connects from the car and answers with a SOCKS5 reply. */
    private void connectForPhone(final int channel, final byte[] request) throws IOException {
        final Socket socket = new Socket();
        try {
            final int atyp = request[3];
            final String host;
            int at;
            if (atyp == 1) {
                host = InetAddress.getByAddress(new byte[]{request[4], request[5], request[6], request[7]}).getHostAddress();
                at = 8;
            } else if (atyp == 3) {
                final int len = request[4] & 0xFF;
                host = new String(request, 5, len, StandardCharsets.US_ASCII);
                at = 5 + len;
            } else {
                throw new IOException("address type " + atyp + " not supported");
            }
            final int port = ((request[at] & 0xFF) << 8) | (request[at + 1] & 0xFF);
            socket.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException | RuntimeException e) {
            socket.close();
            send(CONNECTREPLY, PROXY, channel, new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            send(CLOSE, PROXY, channel, new byte[0]);
            return;
        }
        mServiceSockets.put(channel, socket);
        final byte[] local = socket.getLocalAddress().getAddress();
        final int localPort = socket.getLocalPort();
        send(CONNECTREPLY, PROXY, channel, new byte[]{5, 0, 0, 1, local[0], local[1], local[2], local[3],
                (byte) (localPort >> 8), (byte) localPort});
        final Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[16384];
                try {
                    final InputStream in = socket.getInputStream();
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        final byte[] data = new byte[n];
                        System.arraycopy(buffer, 0, data, 0, n);
                        send(DATA, PROXY, channel, data);
                    }
                } catch (IOException e) {
                    // the socket closed
                }
                if (mServiceSockets.remove(channel) != null && !mLinkClosed) {
                    try {
                        send(CLOSE, PROXY, channel, new byte[0]);
                    } catch (IOException ignored) {
                        // the link is gone
                    }
                }
            }
        }, "ApplinkHeadUnit channel " + channel);
        pump.setDaemon(true);
        pump.start();
    }
}
