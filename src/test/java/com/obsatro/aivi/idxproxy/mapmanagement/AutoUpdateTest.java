/*
 * Tests the daily update check by firing the scheduled alarm and running the service it starts
 * against the IdxService that the MapUpdateCar rule has connected to the car. Each test then reads
 * the Netherlands region's package state. The first test steps through no network, each
 * auto-update setting and then Wi-Fi. The second removes the update file, so the automatic update
 * fails, and checks the notification this raises. alarm() is the only path into a check; it leaves
 * the check service in check, and the next alarm or stop() destroys it.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences.AutoUpdateSetting;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily automatic update check, the per-region setting obeyed, and the failure notification. */
@RunWith(RobolectricTestRunner.class)
// the failed update's clean-up runs on after its test, in this JVM: it goes last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutoUpdateTest {

    @Rule
    public final MapUpdateCar world = new MapUpdateCar();
    private ServiceController<ScheduledCheckForUpdatesService> check;

    @After
    public void stop() throws Exception {
        if (check != null) {
            check.destroy();
        }
    }

    /** The alarm goes off: its receiver starts the check service, which binds IdxService and runs the check. */
    private void alarm() throws Exception {
        AlarmManager am = (AlarmManager) world.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The alarm must repeat daily. Its PendingIntent is then fired by hand, and one idle pass
        // of the main looper lets the receiver run.
        assertEquals(DateUtils.DAY_IN_MILLIS, alarm.interval);
        alarm.operation.send();
        MapUpdateCar.waitFor(() -> true);
        // Other started services are skipped until the one for the check service; that service
        // must have been started, or the list runs out.
        Intent started = shadowOf(world.app).getNextStartedService();
        while (!ScheduledCheckForUpdatesService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(world.app).getNextStartedService();
        }
        // The check service's bind to IdxService receives the running service's binder, so it sees
        // the regions the world has listed.
        shadowOf(world.app).setComponentNameAndServiceForBindService(
                new ComponentName(world.app, IdxService.class), world.binder);
        if (check != null) {
            check.destroy();
        }
        // Flags 0, start id 1. The wait below ends once the service has stopped itself, which
        // marks its check as done.
        check = Robolectric.buildService(ScheduledCheckForUpdatesService.class, started).create().startCommand(0, 1);
        MapUpdateCar.waitFor(() -> shadowOf(check.get()).isStoppedBySelf());
    }

    private void setting(AutoUpdateSetting setting) {
        MapAutoUpdatePreferences.getInstance(world.app).setAutoUpdateSetting(MapUpdateCar.NL, setting);
    }

    private InstalledPackage.PackageState nl() {
        return world.find(MapUpdateCar.NL).getState();
    }

    @Test
    public void dailyCheckUpdatesTheRegionsTheUserLetsIt() throws Exception {
        world.start();
        ConnectivityManager cm = (ConnectivityManager) world.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network, the check must not record a check time.
        shadowOf(cm).setActiveNetworkInfo(null);
        alarm();
        // The serial executor runs its tasks in order, so this countdown runs only after the
        // check's task that was queued before it. The idle pass that follows then delivers that
        // task's result on the main thread.
        CountDownLatch checked = new CountDownLatch(1); // the check's task has handed on its result
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(30, TimeUnit.SECONDS));
        MapUpdateCar.waitFor(() -> true);
        assertTrue("no network: no check is remembered",
                world.app.getSharedPreferences("LastUpdateTimePref", Context.MODE_PRIVATE).getAll().isEmpty());
        shadowOf(cm).setActiveNetworkInfo(mobile);

        // OFF leaves the available Netherlands update alone. WIFI_ONLY does too, while only the
        // mobile network is up.
        setting(AutoUpdateSetting.OFF);
        alarm();
        assertEquals(InstalledPackage.PackageState.kUpdateAvailable, nl());

        setting(AutoUpdateSetting.WIFI_ONLY);
        alarm();
        assertEquals("no Wi-Fi", InstalledPackage.PackageState.kUpdateAvailable, nl());

        // Wi-Fi is now reported connected for TYPE_WIFI, so the WIFI_ONLY check may download.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        alarm();
        // the app writes the car's actions file once the update is in
        MapUpdateCar.waitFor(() -> nl() == InstalledPackage.PackageState.kUpdateDownloaded
                && new File(world.phoneUpdates(), "actions.json").exists()
                && MapUpdateDownloadTest.action(world.phoneUpdates(), MapUpdateCar.NL) != null);
        // The car's action for the region must be marked as an automatic update.
        assertEquals("kOperationAutoUpdate", MapUpdateDownloadTest.action(world.phoneUpdates(), MapUpdateCar.NL)
                .get("operation").getAsString());
    }

    @Test
    public void failedAutomaticUpdateIsNotifiedNotStashed() throws Exception {
        world.start();
        // Records whether the failure is reported as a network error.
        MapUpdateDownloadTest.Progress listener = new MapUpdateDownloadTest.Progress();
        world.binder.register(listener);
        // Removing the Netherlands update file from the source makes the download fail.
        assertTrue(new File(world.source, "nl-10-11.bin").delete());
        setting(AutoUpdateSetting.ON);
        alarm();

        NotificationManager nm = (NotificationManager) world.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification has id 70. Its content intent carries the error code and the
        // start extra to the screen it opens.
        MapUpdateCar.waitFor(() -> shadowOf(nm).getNotification(70) != null);
        Notification n = shadowOf(nm).getNotification(70);
        assertEquals("Automatic map update failed", shadowOf(n).getContentTitle().toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("AutoUpdateFailed", opens.getStringExtra("StartFromNotification"));
        assertEquals(19, opens.getIntExtra("error_code", 0));
        assertTrue(!listener.networkError);
        // The failed update is not kept as downloaded: the region still only has an update
        // available.
        assertEquals(InstalledPackage.PackageState.kUpdateAvailable, nl());
    }
}
