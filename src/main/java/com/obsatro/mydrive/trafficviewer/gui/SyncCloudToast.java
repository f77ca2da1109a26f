/*
 * Builds and shows a long-duration toast at the top of the screen, with an icon and message chosen
 * by Type and inflated from a custom layout. A static flag shared by all instances gates display:
 * readyForToast arms it, and each successful show consumes it. One arming therefore allows one
 * toast across all instances, and show without arming only logs. setTopMargin must be called
 * before show, because the vertical offset is fixed when the toast is built.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.trafficviewer.R;

/** Create new SyncCloudToast as a Toast with specific layout */
public final class SyncCloudToast {

    private static final String TAG = SyncCloudToast.class.getSimpleName();
    /**
     * Starts false, so show does nothing until readyForToast is called.
     */
    private static boolean canDisplayToastFlag = false;

    private int mTopMargin;

    private final Context context;
    private final Type type;
    private Toast toast;

    public static void readyForToast() {
        canDisplayToastFlag = true;
    }

    public static boolean isReadyForToast() {
        return canDisplayToastFlag;
    }

    private static void clearReadyState() {
        canDisplayToastFlag = false;
    }

    /** The type of the toast */
    public enum Type {
        /**
         * Each type pairs a drawable with a string resource shown in the toast layout.
         */
        SUCCESS(R.drawable.ic_notification_checkmark, R.string.tt_mobile_toast_destination_sent_success),
        FAIL(R.drawable.ic_notification_warning, R.string.tt_mobile_toast_sync_fail);

        public final int imageId;
        public final int messageId;

        private Type(@DrawableRes final int imageId, @StringRes final int messageId) {
            this.imageId = imageId;
            this.messageId = messageId;
        }
    }

    private SyncCloudToast(final Context context, final Type type) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(type);

        this.context = context;
        this.type = type;
    }

    /** @return new SyncCloudToast depending on type */
    public static SyncCloudToast create(final Context context, final Type type) {
        return new SyncCloudToast(context, type);
    }

    /** @return boolean whether toast is in show */
    public boolean isShowing() {
        // False until show has built a toast; afterwards reports whether that toast's view is on
        // screen.
        return toast == null ? false : toast.getView().isShown();
    }

    /** Show Toast depending on ToastType */
    public void show() {
        if (!isReadyForToast()) {
            Log.d(TAG, "I cant display toast because i was not readyForToast");
        } else {
            toast = create();
            toast.show();
            // Clearing the flag after showing means the next show needs a fresh readyForToast
            // call.
            clearReadyState();
        }
    }

    private Toast create() {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(buildView());
        // The y offset is the margin plus the padding dimension; for example, margin 40 and
        // padding 16 place the toast 56 pixels below the top.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mTopMargin + getTopPadding());

        return toast;
    }

    private View buildView() {
        View view = LayoutInflater.from(context).inflate(R.layout.cloud_toast, null);
        ImageView icon = (ImageView) view.findViewById(R.id.tt_toast_icon);
        TextView label = (TextView) view.findViewById(R.id.tt_toast_label);

        icon.setImageResource(type.imageId);
        label.setText(type.messageId);

        return view;
    }

    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    private int getTopPadding() {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        return (int) context.getResources().getDimension(R.dimen.toast_top_padding);
    }
}
