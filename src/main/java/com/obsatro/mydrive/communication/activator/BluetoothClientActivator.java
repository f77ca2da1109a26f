/*
 * On activation, picks a paired Bluetooth device by the configured name and builds an asynchronous
 * SPP client to it. The client runs on the named queue obtained for this class, is opened, and is
 * published through the produced field; deactivation closes it. Device selection runs before the
 * client is created. If selection throws, the client field stays null, which is why stop checks
 * for null.
 */
package com.obsatro.mydrive.communication.activator;

import android.bluetooth.BluetoothDevice;

import com.obsatro.mydrive.communication.BluetoothConstants;
import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import java.util.Set;

import nl.sylevia.commons.service.ComponentException;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

@Component
public class BluetoothClientActivator {

    @Produces
    public CommunicationDevice bluetoothClient;
    @Consumes
    public BluetoothClientConfiguration configuration;
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    @Produces
    public Communication mCommunication = new Communication();

    @Activate
    public void start() {
        final NamedQueue queue = queueRegistry.obtain(BluetoothClientActivator.class);

        Set<BluetoothDevice> pairedDevices = mCommunication.bluetoothUtils().getPairedDevices();
        // Throws ComponentException before any client exists when no paired device qualifies, so
        // start leaves bluetoothClient unassigned.
        BluetoothDevice selected = selectDevice(pairedDevices);

        bluetoothClient = mCommunication.createAsyncBluetoothSppClient(uncaughtExceptionHandler,
                selected, BluetoothConstants.BT_LISTEN_UUID, queue);
        // open is called only after the field is assigned, so stop can close whatever start
        // managed to create.
        bluetoothClient.open();
    }

    /**
     * Returns the first device from the set's iteration order whose name equals the configured
     * name. A null configured name accepts the first device the set yields. A null or empty set,
     * or no name match, ends in ComponentException.
     */
    private BluetoothDevice selectDevice(Set<BluetoothDevice> pairedDevices) {
        final String configuredDeviceName = configuration.getDeviceName() != null ?
                configuration.getDeviceName() :
                null;
        BluetoothDevice selected = null;
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                // The configured name is the receiver of equals, so a device whose getName()
                // returns null simply does not match.
                if (configuredDeviceName == null || configuredDeviceName
                        .equals(device.getName())) {
                    selected = device;
                    break;
                }
            }
        }
        if (selected == null) {
            throw new ComponentException("Device not found: " + configuration.getDeviceName());
        }
        return selected;
    }

    @Deactivate
    public void stop() {
        // Guards against start having failed in selectDevice or never having run.
        if (bluetoothClient != null) {
            bluetoothClient.close();
        }
    }
}
