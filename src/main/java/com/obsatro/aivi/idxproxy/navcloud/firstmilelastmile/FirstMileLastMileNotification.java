/*
 * Shows one status-bar notification that either leads back to the parked car (first mile) or
 * continues the route (last mile). Both kinds use the same notification id, so showing one
 * replaces the other and cancelling removes whichever is shown. A lazily created, process-wide
 * instance holds the context and the system NotificationManager. Each display call builds a new
 * vibrating, auto-cancelling, top-priority notification whose tap opens this app's ACTION_SEND
 * activity with a "FindMyCar" extra.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.commons.notification.NotificationConstant;

public final class FirstMileLastMileNotification {

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static FirstMileLastMileNotification sInstance;
    private static final int NOTIFICATION_ID = NotificationConstant.ID_FIRST_LAST_MILE;
    private final NotificationManager mNotificationManager;
    private final Context mContext;

    /**
     * Synchronized so that two threads making the first call at the same time still get a single
     * instance.
     */
    public static synchronized FirstMileLastMileNotification getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirstMileLastMileNotification(context);
        }
        return sInstance;
    }

    private FirstMileLastMileNotification(Context context) {
        // The context from the first caller is kept for as long as the static instance lives.
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void displayFirstMileNotification(String lastKnownCarPositionAddress) {
        // The address may contain HTML; fromHtml reduces it to plain text, and the regex then
        // replaces each CR or LF with ", ", so "Main St\nTown" becomes "Main St, Town" and a CRLF
        // pair gives ", , ".
        lastKnownCarPositionAddress = Html.fromHtml(lastKnownCarPositionAddress).toString();
        lastKnownCarPositionAddress = lastKnownCarPositionAddress.replaceAll("(\\r|\\n)", ", ");
        String notificationTitle =
                mContext.getString(R.string.tt_mobile_notification_lastmile_title);
        mNotificationManager
                .notify(NOTIFICATION_ID,
                        createNotification(notificationTitle, lastKnownCarPositionAddress));
    }

    /**
     * Unlike the first-mile path, the destination address is used as given, with no HTML or
     * line-break handling.
     */
    public void displayLastMileNotification(String destinationAddress) {
        String notificationTitle =
                mContext.getString(R.string.tt_mobile_notification_lastmile_continueroute_title);
        mNotificationManager.notify(NOTIFICATION_ID,
                createNotification(notificationTitle, destinationAddress));
    }

    public void clearNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Cancels the shared id just as clearNotification does; the singleton stays alive and can show
     * notifications again.
     */
    public void destroy() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    private Notification createNotification(String notificationString, String address) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setSmallIcon(R.drawable.ic_map);
        builder.setWhen(0);
        builder.setAutoCancel(true);
        builder.setContentTitle(notificationString);
        // The big-text style shows the whole address when the notification is expanded, while the
        // content text is what shows when it is collapsed.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(address));
        builder.setContentText(address);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Together with auto-cancel this lets the user swipe the notification away, and a tap
        // dismisses it.
        builder.setOngoing(false);

        setPendingIntent(builder);

        return builder.build();
    }

    private void setPendingIntent(NotificationCompat.Builder builder) {
        // Create intent to start app
        Intent startActivityIntent = new Intent(Intent.ACTION_SEND);
        // Restricts the implicit ACTION_SEND intent to activities of this app's own package.
        startActivityIntent.setPackage(mContext.getPackageName());
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityIntent.putExtra("StartFromNotification", "FindMyCar");
        PendingIntent startActivityPendingIntent = PendingIntent
                .getActivity(mContext, NotificationConstant.PENDING_INTENT_LAST_MILE, startActivityIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(startActivityPendingIntent);
    }
}
