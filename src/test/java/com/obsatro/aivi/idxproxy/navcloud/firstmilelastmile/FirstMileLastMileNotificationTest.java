/*
 * Drives FirstMileLastMileNotification through a full cycle under Robolectric and reads what the
 * shadow NotificationManager holds after each call. It checks a first-mile notice and its tap
 * intent, then a last-mile notice that takes the same slot, and finally clearing.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The first-mile (walk to your car) and last-mile (continue on foot) notification. */
@RunWith(RobolectricTestRunner.class)
public class FirstMileLastMileNotificationTest {

    @Test
    public void showsTheCarAddressThenTheDestinationAndClears() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager manager =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        FirstMileLastMileNotification notification = FirstMileLastMileNotification.getInstance(app);

        // The line-break markup in the address comes out as a comma and a space in both the short
        // and the expanded text, as the asserts below expect.
        notification.displayFirstMileNotification("Kalverstraat 1<br>Amsterdam");
        // Every step reads the notification posted under id 67, so both kinds of notice share that
        // id.
        Notification shown = manager.getNotification(67);
        assertEquals("Walk to your car", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kalverstraat 1, Amsterdam", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Kalverstraat 1, Amsterdam",
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.PRIORITY_MAX, shown.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        // The shadow returns the Intent wrapped by the content PendingIntent, and that Intent must
        // carry the FindMyCar extra and target this app's package.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("FindMyCar", open.getStringExtra("StartFromNotification"));
        assertEquals(app.getPackageName(), open.getPackage());

        notification.displayLastMileNotification("Dam 1, Amsterdam");
        // A count of one shows that the last-mile notice replaced the first-mile one instead of
        // adding a second.
        assertEquals(1, manager.size());
        shown = manager.getNotification(67);
        assertEquals("Continue your route on foot", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dam 1, Amsterdam", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.clearNotification();
        assertNull(manager.getNotification(67));
    }
}
