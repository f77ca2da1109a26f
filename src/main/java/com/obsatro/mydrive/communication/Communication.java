/*
 * Builds each kind of communication peer (Wi-Fi service, Bluetooth SPP server and client, TCP
 * client, file-descriptor client) and hands it back as a CommunicationDevice wrapped by
 * AsyncProxyCreator with the caller's NamedQueue, never the concrete peer. The SPP server takes
 * its adapter from the one BluetoothUtils instance this object owns. That same instance answers
 * the enabled and paired-device questions and treats a missing default adapter as disabled with an
 * empty device set.
 */
package com.obsatro.mydrive.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obsatro.mydrive.communication.helpers.BluetoothAdapterWrapper;
import com.obsatro.mydrive.communication.helpers.BluetoothDeviceWrapper;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.communication.peers.BluetoothSPPClient;
import com.obsatro.mydrive.communication.peers.BluetoothSingleConnectionSPPServer;
import com.obsatro.mydrive.communication.peers.FileDescriptorClient;
import com.obsatro.mydrive.communication.peers.TcpClientPeer;
import com.obsatro.mydrive.communication.peers.WifiService;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueue;

/**
 * Factory of the communication peers; each peer is handed out as an asynchronous proxy that runs
 * its calls on the given queue.
 */
public class Communication {

    private final BluetoothUtils mBluetoothUtils = new BluetoothUtils();

    public Communication() {
    }

    public BluetoothUtils bluetoothUtils() {
        return mBluetoothUtils;
    }

    public CommunicationDevice createAsyncWifiService(final NamedQueue queue, final Context context,
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return async(new WifiService(context, uncaughtExceptionHandler), queue);
    }

    /**
     * The adapter is looked up once, when the server is created, through
     * mBluetoothUtils.getAdapter(). On a phone without Bluetooth that lookup yields null, which is
     * passed into BluetoothAdapterWrapper unchanged.
     */
    public CommunicationDevice createAsyncBluetoothSingleConnectionSppServer(
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler, final String name,
            final UUID uuid, final String listenName, final UUID listenUuid, final NamedQueue queue) {
        return async(new BluetoothSingleConnectionSPPServer(uncaughtExceptionHandler, name, uuid,
                listenName, listenUuid, new BluetoothAdapterWrapper(mBluetoothUtils.getAdapter())), queue);
    }

    public CommunicationDevice createAsyncBluetoothSppClient(
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler, final BluetoothDevice device,
            final UUID uuid, final NamedQueue queue) {
        return async(new BluetoothSPPClient(uncaughtExceptionHandler, new BluetoothDeviceWrapper(device), uuid), queue);
    }

    public CommunicationDevice createAsyncTcpClient(final NamedQueue queue,
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler, final String host, final int port) {
        return async(new TcpClientPeer(uncaughtExceptionHandler, host, port), queue);
    }

    public CommunicationDevice createAsyncFileDescriptorClient(final NamedQueue queue,
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler, final String path) {
        return async(new FileDescriptorClient(uncaughtExceptionHandler, path), queue);
    }

    /**
     * All five factory methods end here, so every device this class returns is a proxy bound to
     * the given queue.
     */
    private static CommunicationDevice async(final CommunicationDevice peer, final NamedQueue queue) {
        return AsyncProxyCreator.createAsyncProxy(peer, queue);
    }

    /**
     * The phone's Bluetooth adapter; a phone without one reads as disabled with no paired devices.
     */
    public static class BluetoothUtils {

        /**
         * Looked up on every call rather than stored, so isEnabled and getPairedDevices follow the
         * current default adapter; it is null on hardware without Bluetooth.
         */
        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        public boolean isEnabled() {
            final BluetoothAdapter adapter = getAdapter();
            return adapter != null && adapter.isEnabled();
        }

        /**
         * getBondedDevices is reached only when an adapter exists; without one the result is an
         * immutable empty set, so callers must not add to it.
         */
        public Set<BluetoothDevice> getPairedDevices() {
            final BluetoothAdapter adapter = getAdapter();
            return adapter == null ? Collections.<BluetoothDevice>emptySet() : adapter.getBondedDevices();
        }
    }
}
