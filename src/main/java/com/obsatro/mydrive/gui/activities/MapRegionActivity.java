/*
 * Shows the details of one map region passed in the launching intent under "installed_package":
 * its version, its size, its automatic-update setting and the update, delete or restore buttons
 * that fit its state. When the intent says the catalog is being updated, no action buttons appear
 * and no info message is worked out. A MapUpdateViewModel is created and bound in onStart and
 * unbound in onStop, and every map action goes through it before the activity finishes. An info
 * area shows a warning from a notification error code, a lack of space on the head unit, or a
 * pending deletion. Of the view-model callbacks, only the download network error reacts, by
 * opening ErrorActivity.
 */
package com.obsatro.mydrive.gui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateInstalledPackageListManager;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateManager;
import com.obsatro.aivi.idxproxy.mapmanagement.wrappers.InstalledPackageParcelable;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;
import com.obsatro.mydrive.commons.format.FileSizeFormatter;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateViewModel;
import com.obsatro.mydrive.gui.helpers.DialogHelper;

import java.util.List;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "MapRegionActivity")
public class MapRegionActivity extends AppCompatActivityWithActionBar
        implements View.OnClickListener, MapUpdateViewModel.Callback {

    /**
     * Intent extra holding the head unit's free space as a long. It is read with a default of 0
     * and formatted with FileSizeFormatter for the not-enough-space line.
     */
    public static final String KEY_FREE_HEAD_UNIT_SPACE = "free_head_unit_space";
    /**
     * Boolean intent extra that defaults to true. A false value, for a package in
     * kSelectedToInstall, shows the not-enough-space warning.
     */
    public static final String KEY_FREE_MAP_SPACE_AVAILABLE_ON_HEAD_UNIT =
            "free_map_space_available_on_head_unit";
    /**
     * Boolean intent extra. When it is true, onCreate skips every action button and the info
     * message logic.
     */
    public static final String KEY_UPDATING_CATALOG = "updating_catalog";
    /**
     * Non-null only between onStart and onStop. handleMapActionClick dereferences it, so map
     * actions must run while the activity is started.
     */
    private MapUpdateViewModel mViewModel;
    private InstalledPackage mInstalledPackage = null;
    /**
     * Kept so showInfoMessageForNotification can append the head unit's free space to the size
     * line. It stays empty when the package is not installed and has no update package.
     */
    private String mFormattedFileSizeString = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mapupdate_region_activity_layout);
        // The extra must be present, because every later step dereferences mInstalledPackage
        // without a check.
        mInstalledPackage = getIntent().getParcelableExtra("installed_package");
        initActionBar(mInstalledPackage.getName());

        // show map version and size
        setLineWithSecondaryText(R.id.tt_map_version, R.string.tt_mobile_map_version,
                mInstalledPackage.getVersionName());

        // An installed package shows its own size. Any other package shows the size of its update
        // package, if it has one.
        if (mInstalledPackage.isInstalled()) {
            FileSizeFormatter.FormattedFileSize formattedFileSize =
                    FileSizeFormatter.formatFileSize(this, mInstalledPackage.getSizeInBytes());

            mFormattedFileSizeString = formattedFileSize.toString();

            setLineWithSecondaryText(R.id.tt_map_size, R.string.tt_mobile_map_size,
                    mFormattedFileSizeString);
        } else {
            if (mInstalledPackage.getUpdatePackage() != null) {
                FileSizeFormatter.FormattedFileSize formattedFileSize =
                        FileSizeFormatter.formatFileSize(this, mInstalledPackage.getUpdatePackage()
                                .getSizeInBytes());

                mFormattedFileSizeString = formattedFileSize.toString();

                setLineWithSecondaryText(R.id.tt_map_size, R.string.tt_mobile_map_size,
                        mFormattedFileSizeString);
            } else {
                // The size line keeps whatever the layout defines.
                Logger.d("Update package not found: " + mInstalledPackage.getName());
            }
        }

        // map actions are only offered when the catalog is not being updated
        final boolean updatingCatalog = getIntent().getBooleanExtra(KEY_UPDATING_CATALOG, false);

        if (!updatingCatalog) {
            // add update button if necessary
            if (MapUpdateInstalledPackageListManager.showUpdateMapButton(mInstalledPackage)) {
                if (mInstalledPackage.getUpdatePackage() != null) {
                    // The button label includes the download size taken from the update package.
                    setButtonMapUpdate(true, mInstalledPackage.getUpdatePackage().getSizeInBytes());
                }
            }

            // add delete button if necessary
            if (MapUpdateInstalledPackageListManager.showDeleteMapButton(mInstalledPackage)) {
                setButtonDeleteMap();
            }

            // should we show an info message because of a notification?
            showInfoMessageForNotification();

            // add restore button if necessary
            if (MapUpdateInstalledPackageListManager.showInPendingDeletion(mInstalledPackage)) {
                // A package pending deletion offers restore instead of update, so this hides the
                // update button even if it was shown above. setRestoreMap runs after
                // showInfoMessageForNotification, so its pending-deletion notice replaces any
                // warning set there.
                setButtonMapUpdate(false, 0);
                setRestoreMap();
            }
        }
    }

    /**
     * Picks one of three outcomes in priority order: a notification error code, then the head-unit
     * space warning, and otherwise it hides the info area. The error code is read as an ordinal of
     * MapUpdate.ErrorTypes. The default of -1, or any value at or past the enum size, skips the
     * first branch.
     */
    public void showInfoMessageForNotification() {
        // showing a warning message because of a notification message?
        int fromNotificationErrorCode = getIntent().getIntExtra("error_code", -1);
        if (fromNotificationErrorCode > -1 &&
                fromNotificationErrorCode < MapUpdate.ErrorTypes.values().length) {
            // Fallback for every error type the switch below does not name.
            int infoMessageResourceId = R.string.tt_auto_update_failed_error_map_unknown_error;
            // Looks the enum up by ordinal. For example, error_code 2 selects values()[2].
            MapUpdate.ErrorTypes error = MapUpdate.ErrorTypes.values()[fromNotificationErrorCode];
            switch (error) {
                case EErrorNoStorageSpace:
                case EErrorOutOfDiskSpaceQuota:
                    infoMessageResourceId = R.string.tt_auto_update_failed_error_storage_space;
                    break;
                case EErrorCommunicationError:
                    infoMessageResourceId =
                            R.string.tt_auto_update_failed_error_map_server_unavailable;
                    break;
                case EErrorNoNetworkConnection:
                    infoMessageResourceId = R.string.tt_auto_update_failed_error_network_connection;
                    break;
            }
            showInfoMessageData(R.drawable.ic_status_warning, infoMessageResourceId);
        } else if (!getIntent().getBooleanExtra(KEY_FREE_MAP_SPACE_AVAILABLE_ON_HEAD_UNIT, true)
                && mInstalledPackage.getState() == InstalledPackage.PackageState.kSelectedToInstall) {
            showInfoMessageData(R.drawable.ic_status_warning,
                    R.string.tt_map_update_error_not_enough_space_on_head_unit);

            // The size line is rebuilt as the package size, a space, and then the formatted free
            // space inserted into the string resource. For example, "120 MB" is followed by that
            // resource text holding the free amount.
            long freeHeadUnitSpace = getIntent().getLongExtra(KEY_FREE_HEAD_UNIT_SPACE, 0L);
            setLineWithSecondaryText(R.id.tt_map_size, R.string.tt_mobile_map_size,
                    mFormattedFileSizeString + " " + getString(
                            R.string.tt_mobile_head_unit_free_memory_including_memory_left,
                            FileSizeFormatter.formatFileSize(this, freeHeadUnitSpace)));
        } else {
            // With no error code and no space problem, the info area stays hidden.
            findViewById(R.id.tt_info_message).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new view model is made on each start and released in onStop, so the binding follows
        // the visible lifetime of the activity.
        mViewModel = new MapUpdateViewModel(this);
        mViewModel.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAutoUpdateSetting();
    }

    @Override
    protected void onStop() {
        // The null check keeps a second onStop, or one without a matching onStart, from unbinding
        // twice.
        if (mViewModel != null) {
            mViewModel.unbind();
            mViewModel = null;
        }

        super.onStop();
    }

    // implementation of interface MapUpdateViewModel.Callback

    @Override
    public void onBound() {
        // empty implementation
    }

    /**
     * The screen shows a fixed snapshot of the package it was given. List, count, connection and
     * space updates from the view model are ignored.
     */
    @Override
    public void updateInstalledPackages(List<InstalledPackage> installedPackages) {
        // empty implementation
    }

    @Override
    public void updateAvailablePackages(List<InstalledPackage> installedPackages) {
        // empty implementation
    }

    @Override
    public void updatePendingPackages(List<InstalledPackage> installedPackages) {
        // empty implementation
    }

    @Override
    public void updateRemovedPackages(List<InstalledPackage> installedPackages) {
        // empty implementation
    }

    @Override
    public void updateProgress(InstalledPackage installedPackage, int percentage) {
        // empty implementation
    }

    @Override
    public void updatesAvailableCount(int updatesAvailable) {
        // empty implementation
    }

    @Override
    public void updatesDownloadedCount(int downloadsAvailable) {
        // empty implementation
    }

    @Override
    public void updatesInProgressCount(int updatesInProgress) {
        // empty implementation
    }

    @Override
    public void updatesUpToDateCount(int updatesUpToDate) {
        // empty implementation
    }

    @Override
    public void updatesSelectedToRemoveCount(int selectedToRemove) {
        // empty implementation
    }

    @Override
    public void updatesSelectedToInstallCount(int selectedToInstall) {
        // empty implementation
    }

    @Override
    public void updatesUnknownCount(int unknownCount) {
        // empty implementation
    }

    @Override
    public void updatesNotInstalledCount(int notInstalled) {
        // empty implementation
    }

    @Override
    public void connectedChanged(boolean isConnected) {
        // empty implementation
    }

    @Override
    public void metadataUpdated() {
        // empty implementation
    }

    @Override
    public void freeMapSpaceChanged(long freeMapSpace) {
        // empty implementation
    }

    @Override
    public void usedMapSpaceChanged(long usedMapSpace) {
        // empty implementation
    }

    @Override
    public void tempMapSpaceChanged(long tempMapSpace) {
        // empty implementation
    }

    @Override
    public void networkErrorDuringDownload() {
        // The only callback that reacts: a network failure during a download opens the error
        // screen for a problem reaching the map server.
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra("ErrorScreenTypeKey",
                ErrorActivity.ErrorViewType.PROBLEM_CONNECTING_TO_MAP_SERVER);
        startActivity(intent);
    }

    @Override
    public void onClick(View clickedView) {
        final int targetViewId = clickedView.getId();

        // The action bar icon acts as back. setLink also routes tt_automatic_update clicks here.
        if (targetViewId == R.id.iv_actionbar_icon) {
            onBackPressed();
        } else if (targetViewId == R.id.tt_automatic_update) {
            Intent intent = new Intent(this, AutoUpdateSettingsActivity.class);
            // Wraps the package in InstalledPackageParcelable so it can travel as an intent extra
            // to the settings screen.
            intent.putExtra("installed_package",
                    new InstalledPackageParcelable(mInstalledPackage));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if (targetViewId == R.id.btn_update_map) {
            // Reached only when setButtonMapUpdate made the button visible, which onCreate does
            // only after checking that the update package is non-null.
            final long packageSize = mInstalledPackage.getUpdatePackage().getSizeInBytes();
            // Checks the phone's free storage first. For example, a 500 MB package with 300 MB
            // free opens the no-space error screen, and no update starts.
            if (packageSize > MapUpdateManager.getAvailableLocalStorage()) {
                Intent intent = new Intent(this, ErrorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ErrorScreenTypeKey",
                        ErrorActivity.ErrorViewType.NO_SPACE_LEFT_ON_PHONE);
                startActivity(intent);
            } else if (DialogHelper
                    .isConnectedByType(this, ConnectivityManager.TYPE_MOBILE)) {
                // On a mobile data connection the user must confirm the data charge. The update
                // and finish() run only from the dialog's listener, so the activity stays open
                // until the user confirms.
                Dialog alert = DialogHelper.createDataChargeWarningDialog(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleMapActionClick(MapAction.UPDATE);
                                finish();
                            }
                        });
                alert.show();
            } else {
                handleMapActionClick(MapAction.UPDATE);
                // On Wi-Fi or any non-mobile connection, the update is queued and the screen
                // closes at once.
                finish();
            }
        } else if (targetViewId == R.id.btn_delete_map) {
            handleMapActionClick(MapAction.DELETE);
            // The delete and restore actions also close the screen right after being handed to the
            // view model.
            finish();
        } else if (targetViewId == R.id.btn_restore_map) {
            handleMapActionClick(MapAction.RESTORE);
            finish();
        }
    }

    /**
     * Turns a button action into a view-model call. It needs mViewModel to be bound, so it must
     * run between onStart and onStop.
     */
    private void handleMapActionClick(final MapAction mapAction) {
        switch (mapAction) {
            case DELETE:
                final UpdatePackage removalPackage = mInstalledPackage.getRemovalPackage();
                if (removalPackage != null) {
                    mViewModel.deleteMap(mInstalledPackage);
                } else {
                    // Without a removal package, a package that is only selected to install is
                    // undone with restore instead of a delete.
                    Logger.d("Removal package not found: " + mInstalledPackage.getName());
                    if (mInstalledPackage.getState() ==
                            InstalledPackage.PackageState.kSelectedToInstall) {
                        mViewModel.restore(mInstalledPackage);
                    }
                }
                break;
            case UPDATE:
                final UpdatePackage updatePackage = mInstalledPackage.getUpdatePackage();
                if (updatePackage != null) {
                    mViewModel.updateMap(mInstalledPackage);
                } else {
                    // Nothing is queued in this case; only a debug line is logged.
                    Logger.d("Update package not found: " + mInstalledPackage.getName());
                }
                break;
            case RESTORE:
                mViewModel.restore(mInstalledPackage);
                break;
        }
    }

    /**
     * Fills a clickable row's label and value from string resources and makes this activity its
     * click listener. If the row is absent from the layout, the method does nothing.
     */
    private void setLink(final int linkViewResourceId, final int labelResourceId,
                         final int valueResourceId) {

        View linkView = findViewById(linkViewResourceId);
        if (linkView != null) {
            TextView label = (TextView) linkView.findViewById(R.id.tv_list_control_primary);
            label.setText(labelResourceId);

            TextView value = (TextView) linkView.findViewById(R.id.tv_list_control_secondary);
            value.setText(valueResourceId);

            linkView.setOnClickListener(this);
        }
    }

    /**
     * Unlike setLink, this expects the row to exist, sets a plain String as its value and adds no
     * click listener.
     */
    private void setLineWithSecondaryText(final int linkViewResourceId, final int labelResourceId,
                                          final String secondaryText) {

        View linkView = findViewById(linkViewResourceId);
        TextView label = (TextView) linkView.findViewById(R.id.tv_list_control_primary);
        label.setText(labelResourceId);

        TextView value = (TextView) linkView.findViewById(R.id.tv_list_control_secondary);
        value.setText(secondaryText);
    }

    /**
     * Shows the button with its size in brackets when visible is true. When visible is false, it
     * hides the button and ignores updateMapSize.
     */
    private void setButtonMapUpdate(final boolean visible, final long updateMapSize) {
        Button button = (Button) findViewById(R.id.btn_update_map);
        if (visible) {
            FileSizeFormatter.FormattedFileSize formattedValue =
                    FileSizeFormatter.formatFileSize(this, updateMapSize);

            final String buttonLabel =
                    getString(R.string.tt_mobile_update_map) + " (" + formattedValue.toString() +
                            ")";

            button.setText(buttonLabel);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void setButtonDeleteMap() {
        Button button = (Button) findViewById(R.id.btn_delete_map);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
    }

    private void setRestoreMap() {
        Button button = (Button) findViewById(R.id.btn_restore_map);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);

        // show info message
        showInfoMessageData(R.drawable.ic_remove, R.string.tt_mobile_pending_deletion);
    }

    /**
     * Sets the icon and text of the shared info area and makes it visible. Later calls overwrite
     * earlier ones.
     */
    private void showInfoMessageData(final int imageResourceId, int labelResourceId) {
        ImageView imageView = (ImageView) findViewById(R.id.tt_info_message_image);
        imageView.setImageResource(imageResourceId);

        TextView textView = (TextView) findViewById(R.id.tt_info_message_text);
        textView.setText(labelResourceId);

        findViewById(R.id.tt_info_message).setVisibility(View.VISIBLE);
    }

    /**
     * Called from onResume, so the row reflects any change made in AutoUpdateSettingsActivity once
     * the user comes back.
     */
    private void setAutoUpdateSetting() {
        MapAutoUpdatePreferences.AutoUpdateSetting autoUpdateSetting =
                MapAutoUpdatePreferences.getInstance(this)
                        .getAutoUpdateSetting(mInstalledPackage.getRegionId());
        switch (autoUpdateSetting) {
            case ON:
                setLink(R.id.tt_automatic_update, R.string.tt_mobile_automatic_update,
                        R.string.tt_mobile_automatic_update_on);
                break;
            case WIFI_ONLY:
                setLink(R.id.tt_automatic_update, R.string.tt_mobile_automatic_update,
                        R.string.tt_mobile_automatic_update_wifi_only);
                break;
            // Any setting other than ON or WIFI_ONLY is shown as off.
            default:
                setLink(R.id.tt_automatic_update, R.string.tt_mobile_automatic_update,
                        R.string.tt_mobile_automatic_update_off);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // finish() comes before overridePendingTransition(0, 0) so that the closing transition is
        // replaced by none.
        finish();
        // Turn off back animation
        overridePendingTransition(0, 0);
    }

    /**
     * The three actions handleMapActionClick dispatches on.
     */
    private enum MapAction {
        UPDATE, DELETE, RESTORE
    }

}
