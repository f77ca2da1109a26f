/*
 * Builds and posts a pairing verification notification that shows a verification code and offers
 * accept and deny actions. The constructor fills the builder once, and show() posts it under the
 * fixed ID_PAIR_VERIFICATION, so posting again replaces the earlier one. Accept, deny and tapping
 * the body each fire a PendingIntent obtained from NotificationUtils. The static cancel() removes
 * that same ID and broadcasts a pairing timeout.
 */
package com.obsatro.mydrive.communication.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.obsatro.commons.notification.NotificationConstant;
import com.obsatro.commons.notification.NotificationUtils;
import com.obsatro.mydrive.bluetooth.R;

public class PairVerifyNotification {

	/**
	 * Passed as the extra argument of the accept and deny PendingIntents.
	 */
	public final static String EXTRA_ACTION_ACCEPT = "accept";
	public final static String EXTRA_ACTION_DENY = "deny";

	private final Context mContext;
	private final String mVerificationCode;

	/**
	 * Protected, so subclasses can adjust the builder before show() builds from it.
	 */
	protected final NotificationCompat.Builder mBuilder;

	public PairVerifyNotification(Context context, String verificationCode) {
		mContext = context;
		mVerificationCode = verificationCode;

		mBuilder = new NotificationCompat.Builder(mContext);
		initializeNotification();
	}

	private void initializeNotification() {
		// The verification code is inserted as the format argument of the string resource.
		String verificationString = mContext.getString(R.string.tt_mobile_notification_pair_bigText, mVerificationCode);

		PendingIntent acceptIntent = NotificationUtils.createPendingBroadcastIntent(mContext,
				797, EXTRA_ACTION_ACCEPT);
		PendingIntent denyIntent = NotificationUtils.createPendingBroadcastIntent(mContext,
				NotificationConstant.ACTION_PAIR_VERIFICATION_DENY, EXTRA_ACTION_DENY);

		// The tap intent carries the verification code as its extra argument, while the actions
		// carry the accept or deny constant.
		PendingIntent contentIntent = NotificationUtils.createPendingBroadcastIntent(mContext,
				NotificationConstant.ACTION_PAIR_VERIFICATION_CONTENT, mVerificationCode);

		// Auto-cancel is off, so the notification stays after a tap until cancel() removes it.
		// Public visibility shows the code on the lock screen, and maximum priority with default
		// vibration makes it prominent.
		mBuilder
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setSmallIcon(R.drawable.ic_pair_notification)
				.setContentTitle(mContext.getString(R.string.tt_mobile_notification_pair_title))
				.setContentText(verificationString)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(verificationString))
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setPriority(Notification.PRIORITY_MAX)
		.setWhen(0)
		.setAutoCancel(false)
				.addAction(R.drawable.ic_done, mContext.getString(R.string.tt_mobile_notification_pair_accept), acceptIntent)
				.addAction(R.drawable.ic_close, mContext.getString(R.string.tt_mobile_notification_pair_deny), denyIntent)
				.setContentIntent(contentIntent);
	}

	/**
	 * Builds a new Notification from the builder on each call.
	 */
	public void show() {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
		notificationManager.notify(NotificationConstant.ID_PAIR_VERIFICATION, mBuilder.build());
	}

	/**
	 * Static, so it works without the instance that posted the notification. The timeout broadcast
	 * is sent even when nothing was showing, since cancelling an absent ID does nothing.
	 */
	public static void cancel (Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NotificationConstant.ID_PAIR_VERIFICATION);

		// Announce that the pairing request timed out
		Intent intent = new Intent("com.obsatro.mydrive.communication.notifications.PAIR_TIMEOUT");
		context.sendBroadcast(intent);
	}
}
