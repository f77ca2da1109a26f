/*
 * Asks the user to turn location services on, with a presenter making the choices. The positive
 * button goes to mPresenter.onClickPositive, and showLocationSettings is the view action that
 * opens the system location source settings. onResume calls mPresenter.resume each time the
 * fragment comes back to the front, such as after the user returns from settings.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.presenters.LocationServicesFragmentContract;
import com.obsatro.mydrive.trafficviewer.presenters.LocationServicesFragmentPresenter;

/**
 * Asks the user to switch the device's location services on; closes itself once they are on.
 */
public class LocationServicesFragment extends DialogFragment implements LocationServicesFragmentContract.ViewActions {

    private LocationServicesFragmentPresenter mPresenter;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // DialogFragment runs onCreateDialog before onResume, so mPresenter is set before resume
        // uses it. A rebuilt dialog gets a new presenter.
        mPresenter = new LocationServicesFragmentPresenter(getActivity(), this);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tt_mobile_location_services_title)
                .setMessage(R.string.tt_mobile_location_services_message)
                .setPositiveButton(R.string.tt_mobile_location_settings_button, (dialog, which) -> mPresenter.onClickPositive())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismiss())
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.resume();
    }

    @Override
    public void showLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
