/*
 * Builds an alert dialog whose positive button opens the system settings page of this app, where
 * the permission can be granted, and whose negative button dismisses the fragment. Nothing here
 * re-checks the permission after the user returns.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.obsatro.mydrive.trafficviewer.R;

/**
 * Tells the user that the location permission was refused for good and offers the app's settings to grant it.
 */
public class LocationPermissionFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Built in onCreateDialog, so DialogFragment rebuilds the dialog itself after a
        // configuration change.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tt_mobile_location_permission_title)
                .setMessage(R.string.tt_mobile_location_permission_message)
                .setPositiveButton(R.string.tt_mobile_location_settings_button, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getActivity().getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismiss())
                .create();
    }
}
