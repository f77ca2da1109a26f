package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.commons.notification.NotificationConstant;

/**
 * Display a map update Notification.
 */
public class MapUpdateNotification {
	/** unique ID used to display the Notification */
	private static final int NOTIFICATION_ID = NotificationConstant.ID_MAP_UPDATE;

	/** the Android Application context */
	private final Context mContext;
	/** reference to the Android NotificationManager */
	private final NotificationManager mNotificationManager;

	/**
	 * Create a notification object.
	 *
	 * @param context the application context
	 */
	public MapUpdateNotification(final Context context) {
		this.mContext = context;
		this.mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Set the texts for the Notification.
	 *
	 * @param builder the builder used to create the Notification
	 */
	private void setNotificationText(final NotificationCompat.Builder builder) {
		final String map_update_notification_message = mContext.getString(R.string.tt_map_update_notification_message);
		builder.setContentTitle(mContext.getString(R.string.tt_map_update_notification_title));
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(map_update_notification_message));
		builder.setContentText(map_update_notification_message);
	}

	/**
	 * Create the Notification object.
	 *
	 * @return a new Notification
	 */
	private Notification createNotification() {

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(R.drawable.ic_map);
		// A value of 0 turns off the default sound, vibration and lights.
		builder.setDefaults(0); //this turns off default notification settings :)
		setNotificationText(builder);
		// Tapping removes the notification, and because it is not ongoing the user can also swipe
		// it away.
		builder.setAutoCancel(true);
		builder.setOngoing(false);

		setPendingIntent(builder);

		return builder.build();
	}

	/**
	 * Display the notification.
	 */
	public void display() {
		// The same NOTIFICATION_ID is used every time, so a new display replaces the previous
		// notification instead of adding another.
		mNotificationManager.notify(NOTIFICATION_ID, createNotification());
	}

	/**
	 * Set the Pending intend so that the application pops up if the user presses the Notification.
	 * @param builder the builder to attach the pending intent to
	 */
	private void setPendingIntent(final NotificationCompat.Builder builder) {
		/** create Intent, starts the application's activity when notification is clicked */
		final Intent startActivityIntent = new Intent(Intent.ACTION_SEND);
		// Limiting the ACTION_SEND intent to this package keeps other apps from receiving it.
		startActivityIntent.setPackage(mContext.getPackageName());
		// If the target activity is already on top, it gets this intent through onNewIntent
		// instead of a new instance being started.
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The key and value must match what the receiving activity reads.
		startActivityIntent.putExtra("StartFromNotification", "MapUpdate");
		/** Create the pending intent using the startActivityIntent */
		final PendingIntent startActivityPendingIntent
				= PendingIntent.getActivity(mContext, NotificationConstant.PENDING_INTENT_MAP_UPDATE, startActivityIntent, PendingIntent.FLAG_ONE_SHOT);
		// FLAG_ONE_SHOT means this PendingIntent can be sent at most once.
		builder.setContentIntent(startActivityPendingIntent);
	}
}
