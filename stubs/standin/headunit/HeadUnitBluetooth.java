/*
 * Stand-in for the car head unit's Bluetooth radio: a Robolectric shadow of BluetoothAdapter (Robolectric's own,
 * plus a record of the RFCOMM service records the phone listens on), through which ApplinkHeadUnit connects to the
 * phone's SPP server as a paired car would. Use it with @Config(shadows = HeadUnitBluetooth.class).
 */
package standin.headunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothAdapter.class)
public class HeadUnitBluetooth extends ShadowBluetoothAdapter {
    private static final Map<UUID, BluetoothServerSocket> LISTENING = new ConcurrentHashMap<>();
    public static final String CAR_ADDRESS = "00:1A:7D:DA:71:13";

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(final String name, final UUID uuid)
            throws IOException {
        final BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        synchronized (LISTENING) {
            // The record stays after the server socket closes, unlike Android, which removes the
            // service record on close; only clearServiceRecords drops it.
            LISTENING.put(uuid, socket);
            LISTENING.notifyAll();
        }
        return socket;
    }

    /** Whether the phone currently offers the service record {@code uuid}. */
    public static boolean isListening(final UUID uuid) {
        return LISTENING.containsKey(uuid);
    }

    /** Connects the car to the phone's service record {@code uuid}, waiting for the phone to listen on it. */
    public static ApplinkHeadUnit connect(final UUID uuid, final long millis) throws IOException, InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        BluetoothServerSocket server;
        synchronized (LISTENING) {
            while ((server = LISTENING.get(uuid)) == null && System.currentTimeMillis() < end) {
                LISTENING.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        if (server == null) {
            throw new IOException("the phone does not listen on " + uuid);
        }
        final ShadowBluetoothServerSocket shadowServer = Shadow.extract(server);
        final BluetoothSocket socket = shadowServer.deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR_ADDRESS));
        final ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        return new ApplinkHeadUnit(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder(), socket);
    }

    public static void clearServiceRecords() {
        LISTENING.clear();
    }
}
