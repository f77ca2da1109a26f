/*
 * Base for simple alert dialogs with a single OK button and an optional title. newInstance chooses
 * the success or error subclass and stores the message resource id in the fragment arguments.
 * onCreateDialog later builds an AlertDialog from those arguments and falls back to the subclass's
 * default message when there are no arguments. An optional callback, set through setCallback after
 * construction, runs both when OK is tapped and when the back key is released.
 */
package com.obsatro.mydrive.commons.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.google.common.base.Optional;

import nl.sylevia.commons.logging.Log;

@Log(tag = "DialogFragment")
public abstract class TTDialogFragment extends DialogFragment {

    private static final String MESSAGE_ID_KEY = "MessageIdKey";
    /**
     * Never null; it stays absent until setCallback receives a non-null listener.
     */
    private Optional<OnOkClick> mCallback;

    protected abstract int getDefaultMessageResId();

    protected abstract int getTitleResId();

    protected abstract boolean isTitleProvided();

    public static TTDialogFragment newInstance(TTFragment.MessageType type, int messageId) {
        TTDialogFragment dialog;
        // Any type other than SUCCESS, including null, produces the error dialog.
        if (TTFragment.MessageType.SUCCESS == type) {
            dialog = new SuccessDialogFragment();
        } else {
            dialog = new ErrorDialogFragment();
        }
        Bundle args = new Bundle();
        args.putInt(MESSAGE_ID_KEY, messageId);
        dialog.setArguments(args);
        return dialog;
    }

    public TTDialogFragment() {
        super();
        this.mCallback = Optional.absent();
    }

    public void setCallback(@Nullable OnOkClick callback) {
        this.mCallback = Optional.fromNullable(callback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int messageId = getDefaultMessageResId();
        if (getArguments() != null) {
            messageId = getArguments().getInt(MESSAGE_ID_KEY);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isTitleProvided()) {
            builder.setTitle(getTitleResId());
        }
        builder.setMessage(messageId).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Fires once per back press, on key release, and skips presses the system has
                // canceled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    if (mCallback.isPresent()) {
                        mCallback.get().onOkClick(getActivity());
                    }
                    // Returning false lets the dialog's default back handling continue after the
                    // callback runs.
                    return false;
                }
                return false;
            }
        }).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCallback.isPresent()) {
                    mCallback.get().onOkClick(getActivity());
                }
            }
        });
        return builder.create();
    }

    public interface OnOkClick {
        void onOkClick(FragmentActivity activity);
    }

}
