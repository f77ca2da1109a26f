package com.obsatro.mydrive.applink.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.obsatro.commons.notification.NotificationConstant;
import com.obsatro.mydrive.applink.R;

import nl.sylevia.commons.logging.Logger;

/**
 * Creates and manages the notification.
 */
public final class ApplinkNotification implements NotificationViewModel.Callback {

    /**
     * This id is used both to register the channel and to build every notification. On API 26+ a
     * notification is not shown unless its channel id has been registered.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.obsatro.companionapp";

    /** Notification manager. */
    private final NotificationManager mNotificationManager;

    /** A reference to the context for this notification. */
    private final Context mContext;

    private final Service mService;

    /** True if the notification is visible. */
    private boolean mIsVisible = false;

    /** The managed notification. */
    private Notification mNotification;

    /**
     * mViewModel is created and released only on the main looper thread, through mUiThreadHandler.
     */
    private NotificationViewModel mViewModel;
    private Handler mUiThreadHandler;

    /** Whether to remove the notification when it is hidden. */
    private static final boolean REMOVE_NOTIFICATION = true;

    /**
     * Constructor for the notification.
     *
     * @param context the application context.
     * @param service the application service.
     */
    public ApplinkNotification(final Context context, final Service service) {
        mContext = context;
        mService = service;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The view model is bound later, through a posted runnable. It is still null when the
        // constructor returns.
        bindViewModel();
        createNotificationChannel();
    }

    /**
     * Sets the visibility of the notification.
     *
     * @param visible true if the notification should be visible.
     */
    public void setVisible(final boolean visible) {
        // If no notification has been built yet, showing only sets the flag. The first
        // updateNotification then calls startForeground, because mIsVisible is already true.
        if (visible) {
            Logger.v("Showing notification");
            mIsVisible = true;
            if (mNotification != null) {
                mService.startForeground(NotificationConstant.ID_APP_LINK, mNotification);
            }
        }
        else {
            Logger.v("Hiding notification");
            mIsVisible = false;

            if (REMOVE_NOTIFICATION) {
                removeNotification();
            }
        }
    }

    private void bindViewModel() {
        // The application context's main looper is used so that binding and unbinding both run on
        // the UI thread, whichever thread constructs this object.
        mUiThreadHandler = new Handler(mContext.getApplicationContext().getMainLooper());
        mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                mViewModel = new NotificationViewModel();
                mViewModel.bind(ApplinkNotification.this);
            }
        });
    }

    /**
     * Creates the notification to be shown.
     *
     * @param iconId  The icon id to display in next to the notification.
     * @param message The message to be shown.
     * @return the created notification.
     */
    private Notification createNotification(final int iconId, final String message) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);

        builder.setSmallIcon(iconId);
        // Zero turns off the default sound, vibration and lights for this notification.
        builder.setDefaults(0);

        setNotificationText(message, builder);
        builder.setOngoing(false);
        setPendingIntent(builder);

        return builder.build();
    }

    /**
     * Set the pending intent for this notification.
     * @param builder     the notification builder.
     */
    private void setPendingIntent(final NotificationCompat.Builder builder) {
        final Intent resultIntent = new Intent(mContext.getResources()
                                                       .getString(R.string.ACTION_INTENT_START_APP));

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as a service.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A fixed request code with FLAG_UPDATE_CURRENT keeps a single PendingIntent across
        // rebuilds. Each rebuild updates it instead of adding another.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(mContext, NotificationConstant.PENDING_INTENT_APP_LINK, resultIntent,
                                          PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
    }

    /**
     * Set the text to the notification.
     *
     * @param info     the text what to add to the notification.
     * @param builder  the notification builder.
     */
    private void setNotificationText(final String info, final NotificationCompat.Builder builder) {
        builder.setContentTitle(info);
    }

    /**
     * Update the notification.
     *
     * @param info   the new text.
     * @param iconId the new icon id.
     */
    private void updateNotification(final String info, final int iconId) {
        // The notification is rebuilt on every update, even while hidden, so the latest text is
        // ready when setVisible(true) is called.
        mNotification = createNotification(iconId, info);
        Logger.v("updating notification");
        if (mIsVisible) {
            // Calling startForeground again with the same id replaces the notification already
            // shown.
            mService.startForeground(NotificationConstant.ID_APP_LINK, mNotification);
        }
    }

    /** Hides the notification and unbinds the view model. */
    public void destroy() {
        // The notification is hidden first, then the view model is unbound on the UI thread.
        // Runnables on one handler run in order, so a pending bind always runs before this. The
        // null check covers a second destroy.
        setVisible(false);
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewModel != null) {
                    mViewModel.unbind();
                    mViewModel = null;
                }
            }
        });
    }

    /**
     * On Android O and above notification channels are used to provide 1 or more channels for your notifications.
     * After creating such a channel you can changes some of the channel settings yourself.
     * Without a channel, the notification will not be shown.
     * Notification channels look and behave similar to pre-O notifications configured by user, like muting sound or allowing
     * the notification to display on the lock screen.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getString(R.string.tt_mobile_title_tomtom_services);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id of the channel.
            String id = NOTIFICATION_CHANNEL_ID;

            NotificationChannel channel = new NotificationChannel(id, name, importance);
            // VISIBILITY_PUBLIC shows the full content on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(
                    NotificationManager.class);
            // This runs on every construction. Creating a channel whose id already exists does not
            // reset the settings the user changed.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onBound() {
        //Not needed
    }

    @Override
    public void removeNotification() {
        //Not needed
    }

    @Override
    public void displayConnected(String deviceModel) {
        //Not needed
    }

    /**
     * Both states use the same icon, and only the title changes. Visibility is not touched: the
     * update is shown only after setVisible(true).
     */
    public void setConnectStatus(final boolean isConnected) {
        String statusString;
        if (isConnected) {
            Logger.v("Navigation system is connected");
            statusString = mContext.getString(R.string.tt_sda2_car_connected_title);
        }
        else {
            Logger.v("Navigation system is disconnected");
            statusString = mContext.getString(R.string.tt_sda2_no_device_connected_title);
        }
        updateNotification(statusString, R.drawable.ic_notification_connected);
    }
}
