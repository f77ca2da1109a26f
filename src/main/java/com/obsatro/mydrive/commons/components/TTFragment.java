/*
 * Base fragment with helpers for showing success or error dialogs, deferring one message until a
 * later screen shows it, popping the back stack, and managing focus and the soft keyboard. Dialogs
 * are created through TTDialogFragment.newInstance and added with a fragment transaction. The
 * deferred message lives in static fields shared by all instances: addPendingMessage stores it,
 * and showPendingMessage, called by whichever fragment runs next, displays it and then clears the
 * flag.
 */
package com.obsatro.mydrive.commons.components;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TTFragment extends Fragment implements UpdateUIListener {

    private static final String TAG = "TTFragment";
    /**
     * Message waiting to be displayed by showPendingMessage
     */
    private static boolean sPendingDialog = false;
    /**
     * Together with sMessage, this is meaningful only while sPendingDialog is true; a second
     * addPendingMessage call overwrites the first message.
     */
    private static MessageType sMessageType;
    private static int sMessage;

    public TTFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    protected void showErrorDialog(@StringRes int errorMessageResouceId) {
        showErrorDialog(errorMessageResouceId, null);
    }

    protected void showErrorDialog(@StringRes int errorMessageResouceId, TTDialogFragment.OnOkClick callback) {
        showDialog(MessageType.ERROR, errorMessageResouceId, callback);
    }

    protected void showPendingMessage() {
        if (sPendingDialog) {
            // A pending message is shown without an OK callback.
            showDialog(sMessageType, sMessage, null);
            sPendingDialog = false;
        }
    }

    protected void addPendingMessage(MessageType messageType, int nessageResouceId) {
        sMessageType = messageType;
        sMessage = nessageResouceId;
        sPendingDialog = true;
    }

    public void actionBarButtonPressed() {
        this.getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void notifyDataSetChange() {
        Log.d(TAG, "Data Changed");
    }

    private void showDialog(MessageType messageType, @StringRes int errorMessageResouceId,
            TTDialogFragment.OnOkClick callback) {
        TTDialogFragment dialog = TTDialogFragment.newInstance(messageType, errorMessageResouceId);
        dialog.setCancelable(true);
        dialog.setCallback(callback);
        // Committing with state loss allowed lets the dialog be added even after the activity has
        // saved its state, at the cost that the dialog may not be restored.
        getFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    protected void enableFocusForView(final View viewToFocus) {
        // With the click listener removed, the focus listener is what reacts: the keyboard is
        // hidden whenever the view gains focus.
        viewToFocus.setOnClickListener(null);
        viewToFocus.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
    }

    protected void hideKeyboard(View viewToFocus) {
        if (viewToFocus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewToFocus.getApplicationWindowToken(), 0);
            viewToFocus.requestFocus();
        }
    }

    protected void showKeyboard(EditText editText) {
        if (editText != null) {
            // The keyboard is requested only if the field actually took focus.
            if (editText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static enum MessageType {
        SUCCESS, ERROR;
    }

}
