/*
 * Error screen that lets the user retry or cancel the map requests a MapUpdateViewModel has
 * stashed, then asks the host activity to dismiss it. The view model exists only between onResume
 * and onPause, so both buttons rely on the fragment being resumed when clicked. Retrying over a
 * mobile connection first shows a data-charge warning, and in that case the retry and dismissal
 * happen only from the dialog's listener. The Callback interface is implemented just so the
 * fragment can bind, and every update is ignored.
 */
package com.obsatro.mydrive.gui.fragments.error;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateViewModel;
import com.obsatro.mydrive.gui.helpers.DialogHelper;

import java.util.List;

public class ProblemConnectingToMapServerFragment extends ErrorBaseFragment
        implements MapUpdateViewModel.Callback {

    /**
     * Created anew in each onResume and cleared in onPause, so it is null while the fragment is
     * not resumed.
     */
    private MapUpdateViewModel mViewModel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.error_problem_connecting_to_map_server_layout, container, false);
        setActionButtonListener((Button) rootView.findViewById(R.id.error_btn_action));
        // Unlike the other error screens, this one has a second, cancel button, wired by a private
        // method rather than the base-class hook.
        setCancelButtonListener((Button) rootView.findViewById(R.id.error_btn_action_cancel));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh view model on each resume pairs with the unbind and null in onPause, so no
        // binding outlives the visible screen.
        mViewModel = new MapUpdateViewModel(getActivity());
        mViewModel.bind(this);
    }

    @Override
    public void onPause() {
        if (mViewModel != null) {
            // The view model is unbound and cleared before super.onPause; the null check skips
            // this when none was created.
            mViewModel.unbind();
            mViewModel = null;
        }

        super.onPause();
    }

    @Override
    protected void setActionButtonListener(Button aButton) {
        aButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a mobile-type connection triggers the warning; any other connection type,
                // or none at all, retries at once.
                boolean hasMobileConnection =
                        DialogHelper.isConnectedByType(
                                getActivity().getApplicationContext(), ConnectivityManager.TYPE_MOBILE);
                if (hasMobileConnection) {
                    DialogHelper.createDataChargeWarningDialog(
                            getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // The retry uses mViewModel before the host is told to
                                    // dismiss, so it is issued even if dismissing pauses the
                                    // fragment and onPause clears the view model.
                                    mViewModel.retryAllStashedMapRequests();
                                    mDismissibleListener.onDismissAction();
                                }
                            }).show();
                } else {
                    mViewModel.retryAllStashedMapRequests();
                    mDismissibleListener.onDismissAction();
                }
            }
        });
    }

    private void setCancelButtonListener(Button aButton) {
        aButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards the stashed requests without any connection check, then
                // dismisses the same way as retry.
                mViewModel.cancelAllStashedMapRequests();
                mDismissibleListener.onDismissAction();
            }
        });
    }

    /**
     * The view model is used only for its retry and cancel commands, so none of the Callback
     * updates below change this screen.
     */
    @Override
    public void onBound() {
        // Intentionally left empty
    }

    @Override
    public void updateInstalledPackages(List<InstalledPackage> installedPackages) {
        // Intentionally left empty
    }

    @Override
    public void updateAvailablePackages(List<InstalledPackage> installedPackages) {
        // Intentionally left empty
    }

    @Override
    public void updateRemovedPackages(List<InstalledPackage> installedPackages) {
        // Intentionally left empty
    }

    @Override
    public void updatePendingPackages(List<InstalledPackage> installedPackages) {
        // Intentionally left empty
    }

    @Override
    public void updateProgress(InstalledPackage installedPackage, int percentage) {
        // Intentionally left empty
    }

    @Override
    public void updatesDownloadedCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void updatesInProgressCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void updatesAvailableCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void updatesUpToDateCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void updatesSelectedToRemoveCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void updatesSelectedToInstallCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void updatesNotInstalledCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void updatesUnknownCount(int count) {
        // Intentionally left empty
    }

    @Override
    public void freeMapSpaceChanged(long sizeInBytes) {
        // Intentionally left empty
    }

    @Override
    public void usedMapSpaceChanged(long sizeInBytes) {
        // Intentionally left empty
    }

    @Override
    public void tempMapSpaceChanged(long sizeInBytes) {
        // Intentionally left empty
    }

    @Override
    public void metadataUpdated() {
        // Intentionally left empty
    }

    @Override
    public void connectedChanged(boolean isConnected) {
        // Intentionally left empty
    }

    @Override
    public void networkErrorDuringDownload() {
        // Intentionally left empty
    }

}
