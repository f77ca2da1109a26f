/*
 * Shows a radio group for choosing Bluetooth or Wi-Fi connectivity and keeps it in step with
 * UserPreferences. The current preference is shown as the checked button when the view is created,
 * and each later change writes the matching ConnectivityType straight back.
 */
package com.obsatro.mydrive.gui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.data.UserPreferences;

public class SettingsFragment extends Fragment {

    private ActionBarController mActionBarController;
    private UserPreferences userPreferences;

    /**
     * The host must implement ActionBarController, because onCreateView uses it to set the title.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mActionBarController = (ActionBarController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_layout, container, false);
        mActionBarController.setTitle(getString(R.string.tt_mobile_title_settings));
        userPreferences = UserPreferences.getInstance(getActivity());

        RadioGroup radioGroupSettings = (RadioGroup) rootView.findViewById(R.id.tt_settings_rg_connectivity);
        // Bluetooth wins when both flags are enabled. When neither is enabled, no button is
        // checked.
        if (userPreferences.isBluetoothEnabled()) {
            radioGroupSettings.check(R.id.tt_settings_rb_bluetooth);
        }else if (userPreferences.isWifiEnabled()) {
            radioGroupSettings.check(R.id.tt_settings_rb_wifi);
        }
        // The listener is attached after the initial check, so restoring the saved state does not
        // write it back to the preferences.
        radioGroupSettings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.tt_settings_rb_bluetooth:
                        userPreferences.setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
                        break;
                    case R.id.tt_settings_rb_wifi:
                        userPreferences.setConnectivityType(UserPreferences.ConnectivityType.WIFI);
                        break;
                    // Any other id falls back to BLUETOOTH, including -1, which RadioGroup reports
                    // when the selection is cleared.
                    default:
                        userPreferences.setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
                }
            }
        });
        return rootView;
    }
}
