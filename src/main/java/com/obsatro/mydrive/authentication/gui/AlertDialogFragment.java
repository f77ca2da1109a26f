/*
 * Builds a simple alert dialog whose title, message and button labels are string resource ids
 * stored in the fragment's arguments Bundle. Each newInstance overload records only the keys it
 * needs. onCreateDialog reads the Bundle back and chooses the layout from which keys are present:
 * a title only if one was stored, and either a positive/negative button pair or a single button.
 * No button has a listener, so pressing any of them just closes the dialog.
 */
package com.obsatro.mydrive.authentication.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AlertDialogFragment extends DialogFragment {
  private static final String TITLE_KEY = "title";
  private static final String MESSAGE_KEY = "message";
  private static final String BUTTONTEXT_KEY = "button_text";
  private static final String POSITIVE_BUTTON_TEXT_KEY = "positive_button_text";
  private static final String NEGATIVE_BUTTON_TEXT_KEY = "negative_button_text";

  /**
   * Stores no title, so onCreateDialog shows only the message and a single button.
   */
  public static AlertDialogFragment newInstance(final int messageId, final int buttonId) {
    final AlertDialogFragment dialog = new AlertDialogFragment();

    final Bundle args = new Bundle();
    args.putInt(MESSAGE_KEY, messageId);
    args.putInt(BUTTONTEXT_KEY, buttonId);
    dialog.setArguments(args);
    return dialog;
  }

  public static AlertDialogFragment newInstance(final int titleId, final int messageId,
                                                final int positiveButtonId,
                                                final int negativeButtonId) {
    final AlertDialogFragment dialog = new AlertDialogFragment();

    final Bundle args = new Bundle();
    args.putInt(TITLE_KEY, titleId);
    args.putInt(MESSAGE_KEY, messageId);
    args.putInt(POSITIVE_BUTTON_TEXT_KEY, positiveButtonId);
    args.putInt(NEGATIVE_BUTTON_TEXT_KEY, negativeButtonId);
    dialog.setArguments(args);
    return dialog;
  }

  public static AlertDialogFragment newInstance(final int titleId, final int messageId,
                                                final int buttonId) {
    final AlertDialogFragment dialog = new AlertDialogFragment();

    final Bundle args = new Bundle();
    args.putInt(TITLE_KEY, titleId);
    args.putInt(MESSAGE_KEY, messageId);
    args.putInt(BUTTONTEXT_KEY, buttonId);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final Bundle args = getArguments();

    if (args.containsKey(TITLE_KEY)) {
      builder.setTitle(args.getInt(TITLE_KEY));
    }

    builder.setMessage(args.getInt(MESSAGE_KEY));
    // The positive key selects the two-button form. Only the four-argument overload stores it, and
    // always together with the negative key, so the negative read below finds a value.
    if (args.containsKey(POSITIVE_BUTTON_TEXT_KEY)) {
      builder.setPositiveButton(args.getInt(POSITIVE_BUTTON_TEXT_KEY), null)
          .setNegativeButton(args.getInt(NEGATIVE_BUTTON_TEXT_KEY), null);
    } else {
      builder.setPositiveButton(args.getInt(BUTTONTEXT_KEY), null);
    }

    return builder.create();
  }

}
