/*
 * Shows one notification telling the user that an automatic map update failed for an installed
 * package. display builds it through createNotification, which sets a title and a text naming the
 * package. createNotification also adds an expanded inbox view with a line that explains the error
 * code through getStringForError, and attaches a tap action from setPendingIntent that reopens
 * this app with the package and the error code. Every call posts under one fixed ID, so a later
 * failure replaces the earlier notification.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.mapmanagement.wrappers.InstalledPackageParcelable;
import com.obsatro.commons.notification.NotificationConstant;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

public class AutoUpdateFailedNotification {
    private NotificationManager mNotificationManager = null;
    private Context mContext = null;

    public AutoUpdateFailedNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification createNotification(InstalledPackage installedPackage, int errorId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_download);
        // Zero turns off the default sound, vibration and lights, so the notification appears
        // silently.
        builder.setDefaults(0);
        builder.setContentTitle(mContext.getString(R.string.tt_auto_update_failed_notification_title));
        final String notificationContentText = mContext.getString(R.string.tt_auto_update_failed_notification, installedPackage.getName());
        builder.setContentText(notificationContentText);
        // Tapping dismisses it, and because it is not ongoing the user can also swipe it away.
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        // Update notification with details of failure
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(mContext.getString(R.string.tt_auto_update_failed_notification_title));
        inboxStyle.addLine(notificationContentText);
        inboxStyle.addLine(getStringForError(errorId));
        builder.setStyle(inboxStyle);

        setPendingIntent(builder, installedPackage, errorId);
        return builder.build();
    }

    public void display(InstalledPackage installedPackage, int errorId) {
        Notification notification = createNotification(installedPackage, errorId);
        mNotificationManager.notify(NotificationConstant.ID_AUTO_UPDATE_FAILED, notification);
    }

    private String getStringForError(int errorId) {
        int errorStringId = R.string.tt_auto_update_failed_error_map_unknown_error;  // Default Error String Id
        MapUpdate.ErrorTypes[] errorTypes = MapUpdate.ErrorTypes.values();
        // errorId is taken as an ordinal of MapUpdate.ErrorTypes. A negative or too-large value,
        // for example -1, skips the switch and yields the unknown-error text.
        if (errorId >= 0 && errorId < errorTypes.length) {
            MapUpdate.ErrorTypes errorType = errorTypes[errorId];
            switch (errorType) {
                case EErrorNoNetworkConnection:
                    errorStringId = R.string.tt_auto_update_failed_error_network_connection;
                    break;
                case EErrorCommunicationError:
                    errorStringId = R.string.tt_auto_update_failed_error_map_server_unavailable;
                    break;
                case EErrorOutOfDiskSpaceQuota:
                // Disk-quota and storage-space failures share the same storage-space message.
                case EErrorNoStorageSpace:
                    errorStringId = R.string.tt_auto_update_failed_error_storage_space;
                    break;
                default:
                    // Do nothing: use default error String Id defined above.
                    break;
            }
        }
        return mContext.getString(errorStringId);
    }


    private void setPendingIntent(NotificationCompat.Builder builder, InstalledPackage installedPackage, int errorId) {
        // Setting the package limits the send action to this app's activities. Single-top reuses
        // an activity that is already on top instead of stacking another one.
        Intent notifyIntent = new Intent(Intent.ACTION_SEND);
        notifyIntent.setPackage(mContext.getPackageName());
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // These extras tell the opened activity that it came from this notification, and which
        // package and error to show. The package is wrapped in a Parcelable so it can travel in
        // the intent.
        notifyIntent.putExtra("StartFromNotification", "AutoUpdateFailed");
        notifyIntent.putExtra("installed_package", new InstalledPackageParcelable(installedPackage));
        notifyIntent.putExtra("error_code", errorId);

        // Every notification uses request code 0, so FLAG_UPDATE_CURRENT rewrites the extras of a
        // matching PendingIntent to the latest failure. FLAG_ONE_SHOT lets that PendingIntent be
        // sent only once.
        PendingIntent pendingIntent  = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
    }
}
