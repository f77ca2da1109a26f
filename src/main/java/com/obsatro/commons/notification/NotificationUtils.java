/*
 * Builds the pending intent for the pair verification notification and checks whether the app may
 * post notifications. The check uses reflection and falls back to false whenever that lookup
 * fails.
 */
package com.obsatro.commons.notification;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.obsatro.mydrive.bluetooth.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import nl.sylevia.commons.logging.Logger;

public class NotificationUtils {

    public static final String PENDING_INTENT_ACTION_PAIR_TIMEOUT =
            "com.obsatro.mydrive.communication.notifications.PAIR_TIMEOUT";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_RESULT = "result";

    private static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

    /**
     * Creates an intent with an identifier. Creates a pending intent for that intent.
     *
     * @param ctx
     *            the ctx
     * @param identifier
     *            Used to identify the request.
     * @param action
     *            For example accept or deny.
     * @return pending intent.
     */
    public static PendingIntent createPendingBroadcastIntent(final Context ctx,
                                                             final int identifier,
                                                             final String action) {
        // The action comes from a string resource, and every intent built here carries
        // ID_PAIR_VERIFICATION as its notification id whatever the identifier is.
        final Intent intent = new Intent(ctx.getString(R.string.PENDING_INTENT_ACTION_VERIFY_PAIR));
        intent.putExtra(EXTRA_NOTIFICATION_ID, NotificationConstant.ID_PAIR_VERIFICATION);
        intent.putExtra(EXTRA_REQUEST_CODE, identifier);
        intent.putExtra(EXTRA_RESULT, action);
        // The identifier is used both as an extra and as the request code, so each identifier gets
        // its own PendingIntent. FLAG_CANCEL_CURRENT cancels a matching earlier one first, so the
        // new extras take effect.
        return PendingIntent.getActivity(ctx, identifier, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static boolean areNotificationsEnabled(final Context context) {
        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        final ApplicationInfo appInfo = context.getApplicationInfo();
        final String pkg = context.getApplicationContext().getPackageName();

        boolean enabled;
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by name at run time rather
            // than called directly.
            final Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());

            final Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                    new Class[] {int.class, int.class, String.class});
            final Field opPostNotificationField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so getInt ignores its argument and reads the class value.
            final int opPostNotificationValue = opPostNotificationField.getInt(Integer.class);
            // Only MODE_ALLOWED counts as enabled; every other mode returned by the op check
            // yields false.
            enabled =
                    ((int) checkOpNoThrowMethod.invoke(appOps, opPostNotificationValue, appInfo.uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ReflectiveOperationException e) {
            Logger.e(e, e.getMessage());
            enabled = false;
        }
        return enabled;
    }
}
