/*
 * Lets the user choose the automatic map update mode (on, Wi-Fi only or off) for one installed map
 * region and stores the choice in MapAutoUpdatePreferences. The region comes from the launching
 * intent in onCreate. Each onResume re-reads the stored mode, checks the matching radio button and
 * then listens for changes. Picking Wi-Fi only or off is saved at once, while picking on first
 * asks for confirmation in a dialog that either saves it or restores the stored choice.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "AutoUpdateSettingsActivity")
public class AutoUpdateSettingsActivity extends AppCompatActivityWithActionBar
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Stays -1 until onCreate reads the region of the installed package; every preference read and
     * write here is keyed by it.
     */
    private int mRegionId = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapupdate_autoupdate_settings_activity_layout);

        // The launching intent must carry an InstalledPackage under installed_package; without it
        // the next line throws a NullPointerException.
        InstalledPackage installedPackage = getIntent().getParcelableExtra("installed_package");
        mRegionId = installedPackage.getRegionId();
        initActionBar(installedPackage.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        resetMode();
    }

    private void resetMode() {
        final RadioGroup radioGroup  = (RadioGroup) findViewById(
                R.id.tt_automatic_update_radiogroup);
        final MapAutoUpdatePreferences preferences = MapAutoUpdatePreferences.getInstance(this);
        final MapAutoUpdatePreferences.AutoUpdateSetting state = preferences
                .getAutoUpdateSetting(mRegionId);
        final RadioButton on = (RadioButton) findViewById(R.id.tt_automatic_update_on);
        final RadioButton off = (RadioButton) findViewById(R.id.tt_automatic_update_off);
        final RadioButton wifi = (RadioButton) findViewById(R.id.tt_automatic_update_wifi);
        RadioButton modeButton = off;
        switch (state) {
            case ON:
                modeButton = on;
                break;
            case WIFI_ONLY:
                modeButton = wifi;
                break;
            case OFF:
            // Any other setting falls back to showing off.
            default:
                modeButton = off;
                break;
        }
        modeButton.setChecked(true);
        // The listener is attached only after the button is checked, so on the first resume the
        // initial check neither shows the dialog nor writes the preference again.
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        final MapAutoUpdatePreferences preferences = MapAutoUpdatePreferences.getInstance(this);
        if (checkId == R.id.tt_automatic_update_on) {
            // On is not stored here; it is saved only if the user confirms the data charge dialog.
            createDataChargeWarningDialog().show();
        } else if (checkId == R.id.tt_automatic_update_wifi) {
            preferences.setAutoUpdateSetting(mRegionId, MapAutoUpdatePreferences.AutoUpdateSetting.WIFI_ONLY);
        } else if (checkId == R.id.tt_automatic_update_off) {
            preferences.setAutoUpdateSetting(mRegionId, MapAutoUpdatePreferences.AutoUpdateSetting.OFF);
        } else {
            Logger.w("Unknown ID checked: " + checkId);
        }

    }

    /**
     * Method to create the data charge warning Alert Dialog
     * @return The new Alert Dialog
     */
    public AlertDialog createDataChargeWarningDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tt_data_connection_title);
        builder.setMessage(R.string.tt_data_connection_message);
        builder.setNegativeButton(R.string.tt_data_connection_button_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Declining re-checks the radio button of the mode that is still stored,
                        // moving the selection away from on.
                        resetMode();
                    }
                }
        );
        builder.setPositiveButton(R.string.tt_data_connection_button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        MapAutoUpdatePreferences.getInstance(AutoUpdateSettingsActivity.this)
                                .setAutoUpdateSetting(mRegionId,
                                MapAutoUpdatePreferences.AutoUpdateSetting.ON);
                    }
                }
        );
        // Not cancelable, so the dialog closes only through one of its two buttons and the
        // selection never stays on without a decision.
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.iv_actionbar_icon) {
            onBackPressed();
        } else {
            Logger.w("Received click event for a view without a clickhandler: " + view);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0);
    }
}
