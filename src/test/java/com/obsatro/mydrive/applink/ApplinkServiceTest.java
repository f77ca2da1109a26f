/*
 * Runs ApplinkService through Robolectric's ServiceController, with HeadUnitBluetooth as the
 * Bluetooth shadow. setUp registers the data models, as the app's onCreate does. The tests change
 * the user's connectivity type, the Wi-Fi state and the Bluetooth state. They then check whether a
 * link server is announced, what the foreground notification says, and whether the car's link is
 * closed. One more test sends BOOT_COMPLETED and checks which service start the manifest receiver
 * requests. The helpers poll while idling the main looper, because the service does its work there
 * and nothing runs on it unless the test idles it.
 */
package com.obsatro.mydrive.applink;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.models.DataModelRegistry;
import com.obsatro.mydrive.communication.BluetoothConstants;
import com.obsatro.mydrive.gui.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.headunit.ApplinkHeadUnit;
import standin.headunit.HeadUnitBluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ApplinkService: it runs the link's chain for the transport the user chose while that transport is on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadUnitBluetooth.class)
public class ApplinkServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DataModelRegistry models;
    /**
     * Stays null unless a test starts the service; tearDown destroys it only in that case.
     */
    private ServiceController<ApplinkService> controller;
    private ApplinkHeadUnit car;

    @Before
    public void setUp() {
        // The service records are static in the shadow, so any records left by an earlier test are
        // cleared first.
        HeadUnitBluetooth.clearServiceRecords();
        // as MyDriveApplication.onCreate
        models = new DataModelRegistry(context);
        models.registerModels();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the car is closed, the same order
        // ApplinkTestSupport.stop follows.
        if (controller != null) {
            controller.destroy();
        }
        if (car != null) {
            car.close();
        }
        // Undoes registerModels from setUp.
        models.unregisterModels();
    }

    @Test
    public void wifiChainRunsWhileWifiIsOnAndTheUserChoseWifi() throws Exception {
        // Set before the service starts, so the service sees WIFI from its first command.
        UserPreferences.getInstance(context).setConnectivityType(UserPreferences.ConnectivityType.WIFI);
        context.getSystemService(WifiManager.class).setWifiEnabled(false);
        // startCommand(0, 1) passes flags 0 and start id 1.
        controller = Robolectric.buildService(ApplinkService.class).create().startCommand(0, 1);
        // A 300 ms wait is long enough to show that no port is announced; discover returns the
        // last negative result.
        assertEquals(-1, discover(300)); // Wi-Fi is off: no link server
        assertEquals(context.getString(R.string.tt_sda2_no_device_connected_title), notificationTitle());
        // tapping the notification opens the app's launcher activity
        final Intent tap = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        final ResolveInfo opened = context.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY);
        // A null resolution is compared as a null name, so the assert fails instead of throwing a
        // NullPointerException.
        assertEquals(SplashScreenActivity.class.getName(), opened == null ? null : opened.activityInfo.name);

        context.getSystemService(WifiManager.class).setWifiEnabled(true);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Up to 5 s for the chain to start after the broadcast; the wait idles the main looper,
        // which delivers the broadcast.
        car = ApplinkHeadUnit.connect(discover(5000));
        car.sendVersion(1, 1);
        assertArrayEquals(new byte[]{0, 1, 1}, car.awaitInformation(5000).payload);
        awaitNotificationTitle(context.getString(R.string.tt_sda2_car_connected_title));

        // the user switches the link off: the chain stops and the car is let go
        UserPreferences.getInstance(context).setConnectivityType(UserPreferences.ConnectivityType.OFF);
        // idleUntil gives up silently after about 5 s, so the assert that follows is what fails
        // the test.
        idleUntil(car::isLinkClosed);
        assertTrue(car.isLinkClosed());
        awaitNotificationTitle(context.getString(R.string.tt_sda2_no_device_connected_title));
    }

    @Test
    public void bluetoothChainAcceptsTheCarOnTheApplinkServiceRecord() throws Exception {
        // Both the adapter's state and its enabled flag are set, so either check the service makes
        // finds Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UserPreferences.getInstance(context).setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
        controller = Robolectric.buildService(ApplinkService.class).create().startCommand(0, 1);

        // The listener comes up while the main looper is idled, so the test waits for it before
        // connecting.
        idleUntil(() -> HeadUnitBluetooth.isListening(BluetoothConstants.BT_MYDRIVE_UUID));
        car = HeadUnitBluetooth.connect(BluetoothConstants.BT_MYDRIVE_UUID, 5000);
        // The chain listens on a second UUID as well.
        assertTrue(HeadUnitBluetooth.isListening(BluetoothConstants.BT_LISTEN_UUID));
        car.sendVersion(1, 1);
        assertArrayEquals(new byte[]{0, 1, 1}, car.awaitInformation(5000).payload);
        awaitNotificationTitle(context.getString(R.string.tt_sda2_car_connected_title));

        // Bluetooth goes off: the chain stops
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Only the broadcast says Bluetooth is off; the adapter shadow still reports it on.
        idleUntil(car::isLinkClosed);
        assertTrue(car.isLinkClosed());
    }

    @Test
    public void theManifestReceiverStartsTheServiceOnlyWhenTheChosenTransportIsOn() {
        // The adapter is not enabled yet, so the first boot broadcast must start nothing.
        UserPreferences.getInstance(context).setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Only the enabled flag changes between the two broadcasts, so the flag is what the
        // receiver goes by.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplinkService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** The link server's port once the phone announces it, idling the main looper where the service works. */
    private int discover(final long millis) throws InterruptedException {
        // The do-while tries at least once, even for a 0 ms wait. Each round waits 50 ms, so
        // discover(300) makes about six attempts.
        final long end = System.currentTimeMillis() + millis;
        int port;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            port = ApplinkHeadUnit.discoverPort(context, 50);
        } while (port < 0 && System.currentTimeMillis() < end);
        return port;
    }

    private String notificationTitle() {
        // Null before any foreground notification, which gives a null title rather than an
        // exception.
        final Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private void awaitNotificationTitle(final String title) throws InterruptedException {
        // The assert reports the title actually shown if the wait timed out.
        idleUntil(() -> title.equals(notificationTitle()));
        assertEquals(title, notificationTitle());
    }

    /** Idles the main looper, where the service works, until {@code condition} holds (5 s at most). */
    private static void idleUntil(final BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of an idle and a 50 ms sleep, about 5 s. The condition is tested
        // first, so a condition that already holds returns without any idling.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
