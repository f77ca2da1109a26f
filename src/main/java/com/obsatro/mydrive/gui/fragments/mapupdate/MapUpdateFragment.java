/*
 * Drives the map update screen in one of two modes chosen by the fragment arguments: an update
 * mode that lists pending, available and installed map packages, and an add mode that lists
 * packages which can be added. onResume creates and binds a fresh MapUpdateViewModel and registers
 * a protocol-match broadcast receiver, and onPause undoes both, so view model calls are only valid
 * between those two lifecycle steps. The Callback methods rebuild the adapter rows, flip between
 * the first-time-usage and list views, and recompute a sync-state banner from connection,
 * pending-update and download flags. Row and button clicks go through fetchUpdateOrCancel, which
 * either cancels a running fetch or checks phone storage and mobile data before asking the view
 * model to download. A static idling-resource listener, once registered, is decremented when the
 * catalog search spinner row gives way to real results.
 */
package com.obsatro.mydrive.gui.fragments.mapupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.base.Optional;
import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateInstalledPackageListManager;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateManager;
import com.obsatro.aivi.idxproxy.mapmanagement.events.MapUpdateStatusEvent;
import com.obsatro.aivi.idxproxy.mapmanagement.wrappers.InstalledPackageParcelable;
import com.obsatro.commons.IdlingResourceListener;
import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.format.FileSizeFormatter;
import com.obsatro.mydrive.gui.activities.ErrorActivity;
import com.obsatro.mydrive.gui.activities.HowToConnectActivity;
import com.obsatro.mydrive.gui.activities.MapAddActivity;
import com.obsatro.mydrive.gui.activities.MapRegionActivity;
import com.obsatro.mydrive.gui.helpers.DialogHelper;
import com.obsatro.mydrive.gui.list.MapUpdateAdapter;
import com.obsatro.mydrive.gui.list.MapUpdateRow;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "MapUpdateFragment")
public class MapUpdateFragment extends Fragment implements MapUpdateViewModel.Callback, View.OnClickListener, AdapterView.OnItemClickListener,
        OnBackEventListener {
    /**
     * Argument key read in onCreateView; a missing key or missing arguments fall back to
     * TYPE_UPDATE, so only an explicit TYPE_ADD turns on add mode.
     */
    public static final String BUNDLE_FRAGMENT_TYPE = "type";
    public static final int TYPE_UPDATE = 0;
    public static final int TYPE_ADD = 1;

    /**
     * Shared by every instance because it is static; absent until
     * registersMetaDataIdleResourceListener supplies a listener, and while absent the spinner
     * bookkeeping in updateMapUpdateAdapter never decrements anything.
     */
    private static Optional<IdlingResourceListener> sMetaDataUpdatedIdlingResourceListener = Optional.absent();

    /**
     * Index of the view switcher child showing the empty view.
     */
    public static final int VIEW_EMPTY = 0;

    /**
     * Index of the view switcher child showing the first time usage view.
     */
    public static final int VIEW_FIRST_TIME_USAGE = 1;

    /**
     * Index of the view switcher child showing the list of map updates.
     */
    public static final int VIEW_MAP_UPDATE = 2;

    /**
     * Map Update view model.
     */
    protected MapUpdateViewModel mViewModel;

    private ViewFlipper mViewSwitcher;
    private View mFooter;
    private RelativeLayout mSyncStateRelativeLayout;
    private TextView mSyncStateTextView;
    private ImageView mSyncStateImageView;
    private ListView mListView;
    private MapUpdateAdapter mMapUpdateAdapter;
    private ActionBarController mActionBarController;
    private TextView mMemoryIndicator;
    /**
     * True while a catalog-search spinner row has been added and not yet matched by a decrement,
     * so each spinner shown leads to at most one decrement.
     */
    private boolean mSpinnerShown = false;
    /**
     * Set once in onCreateView from the arguments and never reset, so the mode is fixed for the
     * life of the view.
     */
    private boolean mIsAddFragment = false;
    private LinearLayout mNoNewMapsLinearLayout;
    /**
     * Kept between calls so checkAndShowHelpMessage can compare the previous state with the new
     * one and detect a connection lost mid-transfer.
     */
    private SyncState mSyncState = SyncState.IDLE;
    /**
     * Set when any downloaded, to-remove or to-install count is positive; together with
     * mReceivedMetadata it gates the METADATA_UPDATED state, and both are cleared in onResume.
     */
    private boolean mUpdatesDownloaded = false;
    /**
     * Only becomes true if mUpdatesDownloaded was already true when metadataUpdated ran, so
     * metadata arriving before any download does not count.
     */
    private boolean mReceivedMetadata = false;

    private View mFragmentView;

    /**
     * Banner states chosen by updateSyncState; that method never picks WARNING, which only has an
     * image level in getImageLevelForState.
     */
    public enum SyncState {
        PENDING_UPDATES,
        SYNCHRONIZING,
        METADATA_UPDATED,
        WARNING,
        IDLE
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ActionBarController because onCreateView sets the
            // screen title through it; any other host fails here with a clearer message than a
            // later cast error would give.
            mActionBarController = (ActionBarController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        // Reading with TYPE_UPDATE as default means an unknown type value also ends up in update
        // mode.
        if (arguments != null && arguments.getInt(BUNDLE_FRAGMENT_TYPE, TYPE_UPDATE) == TYPE_ADD) {
            mIsAddFragment = true;
        }

        mFragmentView = inflater.inflate(R.layout.list_control_map_update, container, false);

        mSyncStateRelativeLayout = (RelativeLayout) mFragmentView.findViewById(R.id.tt_map_update_sync_state_with_border);
        mSyncStateTextView = (TextView) mFragmentView.findViewById(R.id.tt_map_update_sync_state_text);
        mSyncStateImageView = (ImageView) mFragmentView.findViewById(R.id.tt_map_update_sync_state_image);
        mViewSwitcher = (ViewFlipper) mFragmentView.findViewById(R.id.tt_map_update_view_switcher);
        mListView = (ListView) mFragmentView.findViewById(R.id.tt_map_update);
        mFooter = mFragmentView.findViewById(R.id.tt_map_update_footer);
        mMemoryIndicator = (TextView) mFragmentView.findViewById(R.id.tt_head_unit_free_memory_value);
        // Runs before the adapter exists on first creation, which is why freeMapSpaceChanged
        // checks the adapter for null; 0 counts as enough space, so the indicator starts in the
        // normal style.
        freeMapSpaceChanged(0);
        mNoNewMapsLinearLayout = (LinearLayout) mFragmentView.findViewById(R.id.tt_map_add_no_new_maps);

        final TextView howToConnect = (TextView) mFragmentView.findViewById(R.id.btn_connect_to_my_car);

        howToConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(view.getContext(), HowToConnectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
            }
        });

        // The fragment is passed as the adapter's click listener, so row buttons reach onClick
        // below.
        mMapUpdateAdapter = new MapUpdateAdapter(getActivity(), this);

        // Only update mode offers the add-map footer; in add mode the footer is hidden by
        // changeAddMapFooterVisibility.
        if (!mIsAddFragment) {
            mFooter.setOnClickListener(mOnAddMapClickListener);
        }

        changeAddMapFooterVisibility();

        mListView.setAdapter(mMapUpdateAdapter);

        if (!mIsAddFragment) {
            mActionBarController.setTitle(getString(R.string.tt_mobile_title_mapupdate));
        } else {
            mActionBarController.setTitle(getString(R.string.tt_mobile_title_mapupdate_add));
        }

        // Update mode starts on the empty view until a callback decides between the list and
        // first-time usage; add mode goes straight to the list.
        mViewSwitcher.setDisplayedChild(VIEW_EMPTY);

        if (mIsAddFragment) {
            mViewSwitcher.setDisplayedChild(VIEW_MAP_UPDATE);
        }

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*
     *  checks if the current fragment is the 'add-map' fragment
     */
    public boolean isAddFragment() {
        return mIsAddFragment;
    }

    private void changeAddMapFooterVisibility() {
        if (!mIsAddFragment) {
            mFooter.setVisibility(View.VISIBLE);
        } else {
            mFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new view model is built on every resume and dropped in onPause, so any reference
        // obtained through getMapUpdateViewModel is null while paused.
        mViewModel = new MapUpdateViewModel(getActivity());
        mViewModel.bind(this);

        mListView.setOnItemClickListener(this);

        // Both flags are cleared so a METADATA_UPDATED banner only reflects downloads and metadata
        // seen since this resume.
        mReceivedMetadata = false;
        mUpdatesDownloaded = false;

        // Draws the banner from the current connection and pending state straight away instead of
        // waiting for a callback.
        checkAndShowHelpMessage(mViewModel.isConnected(), mViewModel.areUpdatesPending());

        if (mNoNewMapsLinearLayout != null) {
            if (!mIsAddFragment) {
                mNoNewMapsLinearLayout.setVisibility(View.GONE);
            }
        }
        // Registered here and unregistered in onPause, so the pair must stay balanced;
        // unregistering a receiver that was never registered throws.
        getActivity().registerReceiver(mReceiver, new IntentFilter("com.obsatro.mydrive.aivi.SET_IDX_PROTOCOL_MATCH"));
    }

    @Override
    public void onPause() {
        // Detached before unbinding so no item click can reach a null view model after this point.
        mListView.setOnItemClickListener(null);
        if (mViewModel != null) {
            mViewModel.unbind();
            mViewModel = null;
        }
        getActivity().unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Get the map update view model.
     *
     * @return See description.
     */
    public MapUpdateViewModel getMapUpdateViewModel() {
        return mViewModel;
    }

    /**
     * Get the map update list adapter.
     *
     * @return See description.
     */
    public MapUpdateAdapter getMapUpdateListAdapter() {
        return mMapUpdateAdapter;
    }

    @Override
    public void updateInstalledPackages(List<InstalledPackage> installedPackages) {
        // Uses mViewModel.hasPackages, so this path needs a bound view model.
        setMapUpdateListOrFirstTimeUsageView();

        if (!mIsAddFragment) {
            // The new installed list is combined with the available and pending lists held by the
            // view model to rebuild all sections at once; add mode ignores this.
            updateMapUpdateAdapter(installedPackages, mViewModel.getAvailableRegions(), mViewModel.getPendingRegions());
        }
    }

    @Override
    public void updateAvailablePackages(List<InstalledPackage> availablePackages) {
        setMapUpdateListOrFirstTimeUsageView();

        if (!mIsAddFragment) {
            updateMapUpdateAdapter(mViewModel.getInstalledRegions(), availablePackages, mViewModel.getPendingRegions());
        }
    }

    @Override
    public void updatePendingPackages(List<InstalledPackage> packages) {

    }

    @Override
    public void updateRemovedPackages(List<InstalledPackage> removedPackages) {

        changeAddMapFooterVisibility();

        setMapUpdateListOrFirstTimeUsageView();

        // Only add mode rebuilds from removed packages, which are the regions offered for adding.
        if (mIsAddFragment) {
            updateMapUpdateAdapter(removedPackages);
        }
    }

    @Override
    public void updateProgress(InstalledPackage installedPackage, int progressPercentage) {
        // A fresh wrapper serves only as a lookup key; the adapter has to match it to an existing
        // row, and a result of -1 means the package is not listed, so the progress is dropped.
        MapUpdateInstallPackageWrapper wrapper = new MapUpdateInstallPackageWrapper(installedPackage);

        int position = mMapUpdateAdapter.getPosition(wrapper);
        if (position != -1) {
            final MapUpdateRow row = mMapUpdateAdapter.getItem(position);
            // The percentage is stored on the row's own wrapper, then notifyDataSetChanged redraws
            // the list to show it.
            row.mInstalledPackageWrapper.setDownloadPercentage(progressPercentage);
            mMapUpdateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatesAvailableCount(int updatesAvailableCount) {
    }

    @Override
    public void updatesDownloadedCount(int updatesDownloadedCount) {
        // A count of 0 leaves the flag unchanged; the flag is only ever cleared in onResume.
        if (updatesDownloadedCount > 0) {
            mUpdatesDownloaded = true;
        }

        checkAndShowHelpMessage(mViewModel.isConnected(), mViewModel.areUpdatesPending());
    }

    @Override
    public void updatesInProgressCount(int updatesInProgressCount) {
    }

    @Override
    public void updatesUpToDateCount(int updatesUpToDateCount) {
    }

    @Override
    public void freeMapSpaceChanged(long freeMapSpace) {
        // low on memory
        boolean hasEnoughSpace = true;
        // Only a negative value is treated as low space; for example -5 selects the warning style
        // and tells the adapter space is short, while 0 keeps the normal style.
        if (freeMapSpace < 0) {
            hasEnoughSpace = false;
        }

        FileSizeFormatter.FormattedFileSize formattedFileSize = FileSizeFormatter.formatFileSize(getActivity(), freeMapSpace);

        mMemoryIndicator.setTextAppearance(getActivity(), hasEnoughSpace ? R.style.tt_bodytext_bold : R.style.tt_bodytext_bold_warning);
        mMemoryIndicator.setText(formattedFileSize.toString());

        if (mMapUpdateAdapter != null) {
            mMapUpdateAdapter.setFreeMapSpaceAvailableOnHeadUnit(hasEnoughSpace);
        }
    }

    @Override
    public void usedMapSpaceChanged(long usedMapSpace) {
    }

    @Override
    public void tempMapSpaceChanged(long tempMapSpace) {
    }

    @Override
    public void networkErrorDuringDownload() {
        // A failed download opens the shared error screen with the map-server connection type.
        startErrorActivity(ErrorActivity.ErrorViewType.PROBLEM_CONNECTING_TO_MAP_SERVER);
    }

    @Override
    public void updatesSelectedToRemoveCount(int count) {
        // Selecting items to remove counts like a download for the METADATA_UPDATED banner.
        if (count > 0) {
            mUpdatesDownloaded = true;
        }

        checkAndShowHelpMessage(mViewModel.isConnected(), mViewModel.areUpdatesPending());
    }

    @Override
    public void updatesSelectedToInstallCount(int count) {
        if (count > 0) {
            mUpdatesDownloaded = true;
        }

        checkAndShowHelpMessage(mViewModel.isConnected(), mViewModel.areUpdatesPending());
    }

    @Override
    public void updatesUnknownCount(int count) {
        // Only switches between the list and first-time usage views; the count itself is not used.
        setMapUpdateListOrFirstTimeUsageView();
    }

    @Override
    public void updatesNotInstalledCount(int count) {
    }

    @Override
    public void onBound() {
    }

    @Override
    public void connectedChanged(boolean isConnected) {
        // Uses the passed connection flag rather than asking the view model, so a disconnect
        // reaches the lost-connection check in checkAndShowHelpMessage.
        checkAndShowHelpMessage(isConnected, mViewModel.areUpdatesPending());
    }

    @Override
    public void metadataUpdated() {
        if (mUpdatesDownloaded) {
            mReceivedMetadata = true;
        }

        checkAndShowHelpMessage(mViewModel.isConnected(), mViewModel.areUpdatesPending());
    }

    @Override
    public boolean onBackPressed() {
        // In update mode the press is not consumed, leaving back handling to the caller; in add
        // mode the hosting activity is finished and the press is reported as consumed.
        boolean consumed = false;

        if (mIsAddFragment) {
            getActivity().finish();
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean onActionBarBackPressed() {
        boolean consumed = false;

        if (mIsAddFragment) {
            getActivity().finish();
            consumed = true;
        }

        return consumed;
    }

    private final View.OnClickListener mOnAddMapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the add-map screen; installed only on the footer in update mode.
            final Intent intent = new Intent(v.getContext(), MapAddActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().startActivity(intent);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast with the registered action re-checks the stored protocol match; when
            // the versions match nothing happens.
            if (idxProtocolMismatch()) {
                startErrorActivity(ErrorActivity.ErrorViewType.IDX_PROTOCOL_MISMATCH);
                // Leave this screen after showing the error.
                getActivity().onBackPressed();
            }
        }
    };

    private boolean idxProtocolMismatch() {
        return !IDXProtocolVersionChecker.getIdxProtocolMatch(getActivity());
    }

    private void startErrorActivity(final ErrorActivity.ErrorViewType errorViewType) {
        Intent errorIntent = new Intent(getActivity(), ErrorActivity.class);
        // The enum is stored as a Serializable extra under the key the error screen reads.
        errorIntent.putExtra("ErrorScreenTypeKey", errorViewType);
        getActivity().startActivity(errorIntent);
    }

    /**
     * Sets the synchronization state depending on connection state and available updates.
     *
     * @param connected        Connection with head unit is established.
     * @param areUpdateMetaAvailable Determines if there are updates available.
     */
    private void updateSyncState(boolean connected, boolean areUpdateMetaAvailable) {
        // Order matters: pending updates win over metadata completion. With connected true and
        // updates pending the state is SYNCHRONIZING; disconnected with updates pending gives
        // PENDING_UPDATES; nothing pending gives METADATA_UPDATED only if both flags are set,
        // otherwise IDLE.
        if (areUpdateMetaAvailable && connected) {
            mSyncState = SyncState.SYNCHRONIZING;
        } else if (areUpdateMetaAvailable) {
            mSyncState = SyncState.PENDING_UPDATES;
        } else if (mReceivedMetadata && mUpdatesDownloaded) {
            mSyncState = SyncState.METADATA_UPDATED;
        } else {
            mSyncState = SyncState.IDLE;
        }
    }

    private void checkAndShowHelpMessage(boolean connected, boolean areUpdateMetaAvailable) {
        // Captured before the update so a move from SYNCHRONIZING to disconnected can be detected.
        final SyncState prevSyncState = mSyncState;
        updateSyncState(connected, areUpdateMetaAvailable);

        // Check if the connection was lost while synchronizing.
        if (prevSyncState == SyncState.SYNCHRONIZING && !connected) {
            // In this branch the banner keeps its old text and visibility, although mSyncState has
            // already moved to the new state.
            startErrorActivity(ErrorActivity.ErrorViewType.CONNECTION_WITH_CAR_LOST);
        } else {
            int visibility;
            switch (mSyncState) {
                case SYNCHRONIZING:
                    mSyncStateTextView.setText(R.string.tt_mobile_map_update_state_transfering_updates);
                    mSyncStateImageView.setImageLevel(getImageLevelForState(SyncState.SYNCHRONIZING));
                    visibility = View.VISIBLE;
                    break;
                case PENDING_UPDATES:
                    mSyncStateTextView.setText(R.string.tt_mobile_map_update_state_pending_updates);
                    mSyncStateImageView.setImageLevel(getImageLevelForState(SyncState.PENDING_UPDATES));
                    visibility = View.VISIBLE;
                    break;
                case METADATA_UPDATED:
                    mSyncStateTextView.setText(R.string.tt_mobile_map_update_state_completed);
                    mSyncStateImageView.setImageLevel(getImageLevelForState(SyncState.METADATA_UPDATED));
                    visibility = View.VISIBLE;
                    break;
                // IDLE lands here and hides the banner; WARNING would too, but updateSyncState
                // never selects it.
                default:
                    visibility = View.GONE;
                    break;
            }
            // Hide this layout if nothing interesting to show to the user.
            mSyncStateRelativeLayout.setVisibility(visibility);
        }
    }

    private boolean isUpdatingCatalog()
    {
        // The sticky event is the last MapUpdateStatusEvent posted to the default bus; if none was
        // posted the result is null and the catalog counts as not updating.
        MapUpdateStatusEvent event = EventBus.getDefault().getStickyEvent(MapUpdateStatusEvent.class);

        return  event != null && event.getMapUpdateStatus() == MapUpdateStatusEvent.MapUpdateStatus.kUpdateCatalogInProgress;
    }
    /**
     * Rebuilds update mode's list in a fixed order: pending section, available section, a single
     * status row when both are empty, then installed section. Each section is a header row
     * followed by package rows tagged with the same header string. mIsAddFragment is always false
     * inside this branch.
     */
    private void updateMapUpdateAdapter(List<InstalledPackage> installedPackages, List<InstalledPackage> availablePackages, List<InstalledPackage> pendingPackages) {
        // Only update map updates and installed maps when this fragment is not for adding new maps.
        if (!mIsAddFragment) {
            mMapUpdateAdapter.clear();

            if (!pendingPackages.isEmpty()) {
                mMapUpdateAdapter.addRow(getString(R.string.tt_mobile_pending), mIsAddFragment);

                for (InstalledPackage installedPackage : pendingPackages) {
                    mMapUpdateAdapter.addRow(
                            getString(R.string.tt_mobile_pending),
                            new MapUpdateInstallPackageWrapper(installedPackage),
                            mIsAddFragment);
                }
            }

            if (!availablePackages.isEmpty()) {
                mMapUpdateAdapter.addRow(getString(R.string.tt_mobile_map_updates), mIsAddFragment);

                for (InstalledPackage installedPackage : availablePackages) {
                    mMapUpdateAdapter.addRow(
                            getString(R.string.tt_mobile_map_updates),
                            new MapUpdateInstallPackageWrapper(installedPackage),
                            mIsAddFragment);

                    // Runs for each available package, but the first decrement clears
                    // mSpinnerShown, so at most one decrement happens per spinner shown.
                    if (sMetaDataUpdatedIdlingResourceListener.isPresent() && mSpinnerShown) {
                        if (!isUpdatingCatalog()) {
                            sMetaDataUpdatedIdlingResourceListener.get().decrement();
                            mSpinnerShown = false;
                        }
                    }
                }
            }

            if (pendingPackages.isEmpty() && availablePackages.isEmpty()) {
                // With nothing pending or available, a still-running catalog search shows a
                // spinner row and arms mSpinnerShown; otherwise an all-up-to-date row is shown.
                if (isUpdatingCatalog()) {
                    mSpinnerShown = true;
                    mMapUpdateAdapter.addRow(
                            null,
                            getString(R.string.tt_mobile_map_update_state_search_for_map_updates),
                            mIsAddFragment,
                            MapUpdateRow.TYPE_CATALOG_UPDATE_IN_PROGRESS);
                } else {
                    mMapUpdateAdapter.addRow(
                            null, getString(R.string.tt_mobile_all_maps_up_to_date), false,
                            MapUpdateRow.TYPE_CATALOG_NO_UPDATES);

                    // Releases the idling resource when an earlier rebuild showed the spinner and
                    // the search has since finished with no updates found.
                    if (sMetaDataUpdatedIdlingResourceListener.isPresent() && mSpinnerShown) {
                        if (!isUpdatingCatalog()) {
                            sMetaDataUpdatedIdlingResourceListener.get().decrement();
                            mSpinnerShown = false;
                        }
                    }
                }
            }

            if (!installedPackages.isEmpty()) {
                mMapUpdateAdapter.addRow(getString(R.string.tt_mobile_installed_maps), mIsAddFragment);

                for (InstalledPackage installedPackage : installedPackages) {
                    mMapUpdateAdapter.addRow(
                            getString(R.string.tt_mobile_installed_maps),
                            new MapUpdateInstallPackageWrapper(installedPackage),
                            mIsAddFragment);
                }
            }

            // One notify after all rows are added so the list redraws once per rebuild.
            mMapUpdateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds add mode's list: the header row is always added, even when there is nothing below
     * it.
     */
    private void updateMapUpdateAdapter(List<InstalledPackage> removedPackages) {
        // Only update list when it belongs to this fragment
        if (mIsAddFragment) {
            mMapUpdateAdapter.clear();

            // Add the header
            mMapUpdateAdapter.addRow(getString(R.string.tt_mobile_available_maps), mIsAddFragment);

            // Check if the list is empty,
            // if true, we can show another visual of our 'empty list'
            if (!removedPackages.isEmpty()) {

                // The no-new-maps panel depends only on the list being non-empty; if every entry
                // lacks an update package, the panel stays hidden and only the header remains.
                mNoNewMapsLinearLayout.setVisibility(View.GONE);

                for (InstalledPackage removedPackage : removedPackages) {
                    // Only regions with an update package can be added.
                    if (removedPackage.getUpdatePackage() != null) {
                        mMapUpdateAdapter.addRow(
                                getString(R.string.tt_mobile_available_maps),
                                new MapUpdateInstallPackageWrapper(removedPackage),
                                mIsAddFragment);
                    }
                }
            } else {
                mNoNewMapsLinearLayout.setVisibility(View.VISIBLE);
            }

            mMapUpdateAdapter.notifyDataSetChanged();
        }
    }

    private void setMapUpdateListOrFirstTimeUsageView() {
        // Needs a bound view model, so it may only run between onResume and onPause.
        if (mViewModel.hasPackages()) {
            mViewSwitcher.setDisplayedChild(VIEW_MAP_UPDATE);
        } else {
            mViewSwitcher.setDisplayedChild(VIEW_FIRST_TIME_USAGE);
        }
    }

    /**
     * Start fetching the update or cancel fetching.
     */
    public void fetchUpdateOrCancel(final InstalledPackage installedPackage) {
        // A null update package means there is nothing to fetch, so the call is only logged.
        UpdatePackage updatePackage = installedPackage.getUpdatePackage();
        if (updatePackage != null) {
            // A fetch that may still be cancelled is cancelled; only otherwise is a new download
            // considered.
            if (MapUpdateInstalledPackageListManager.allowedCancelingFetch(installedPackage)) {
                mViewModel.cancelUpdate(installedPackage);
            } else {
                // Compares the package size with phone storage; for example a 500-byte package
                // with 400 bytes free is refused with the no-space error, while exactly equal
                // sizes are allowed.
                boolean isLowOnSpace = (updatePackage.getSizeInBytes() > MapUpdateManager.getAvailableLocalStorage());
                if (isLowOnSpace) {
                    // Show the no space left error
                    startErrorActivity(ErrorActivity.ErrorViewType.NO_SPACE_LEFT_ON_PHONE);
                } else {
                    // On a mobile data connection the download only starts after the user confirms
                    // the data-charge dialog; on any other connection it starts at once.
                    boolean isConnectedByType = DialogHelper.isConnectedByType(getActivity().getApplicationContext(), ConnectivityManager.TYPE_MOBILE);
                    if (isConnectedByType) {
                        DialogHelper.createDataChargeWarningDialog(getActivity(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mViewModel.updateMap(installedPackage);
                                    }
                                }).show();
                    } else {
                        // Start downloading the update package
                        mViewModel.updateMap(installedPackage);
                    }
                }
            }
        } else {
            Logger.d("Update package is null for: " + installedPackage.getName());
        }
    }

    @Override
    public void onClick(View v) {
        // Climbs exactly three parents from the clicked button to the list row view, then takes
        // the row's parent as the ListView; this depends on the row layout's nesting depth staying
        // the same.
        View row = (View) v.getParent().getParent().getParent();
        ListView listView = (ListView) row.getParent();
        int row_position = listView.getPositionForView(row);

        MapUpdateRow item = mMapUpdateAdapter.getItem(row_position);
        // Header and status rows carry no package wrapper and are ignored.
        if (item != null && item.mInstalledPackageWrapper != null) {
            InstalledPackage installedPackage = item.mInstalledPackageWrapper.getInstalledPackage();
            fetchUpdateOrCancel(installedPackage);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long rowId) {
        // Handles taps on whole rows; button taps inside rows go through onClick instead.
        MapUpdateRow item = mMapUpdateAdapter.getItem(position);

        if (item != null && item.mInstalledPackageWrapper != null) {
            InstalledPackage installedPackage = item.mInstalledPackageWrapper.getInstalledPackage();

            // In the add screen a click fetches the map, otherwise the region details are shown.
            if (mIsAddFragment) {
                fetchUpdateOrCancel(installedPackage);
            } else {
                final Intent intent = new Intent(v.getContext(), MapRegionActivity.class);
                // The region screen gets the package as a parcelable plus the current catalog,
                // head-unit space and free-space flags, read at tap time.
                intent.putExtra("installed_package", new InstalledPackageParcelable(installedPackage));
                intent.putExtra("updating_catalog", isUpdatingCatalog());
                intent.putExtra("free_map_space_available_on_head_unit",
                        mMapUpdateAdapter.isFreeMapSpaceAvailableOnHeadUnit());
                intent.putExtra("free_head_unit_space", mViewModel.getFreeHeadUnitSpace());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Returns the image level to show for the given state.
     *
     * @param state of the synchronisation.
     * @return image level of the state or -1 if the level is not defined.
     */
    public static int getImageLevelForState(final SyncState state) {
        // Maps states to drawable levels 0 to 3 in enum-independent fixed values; IDLE and null
        // both give -1.
        if (state == null) {
            return -1;
        }

        switch (state) {
            case PENDING_UPDATES:
                return 0;
            case SYNCHRONIZING:
                return 1;
            case METADATA_UPDATED:
                return 2;
            case WARNING:
                return 3;
        }

        return -1;
    }
    /**
     * Static so a listener can be set before any fragment exists; passing null makes it absent
     * again and stops all decrements.
     */
    public static void registersMetaDataIdleResourceListener(@Nullable IdlingResourceListener listener) {
        sMetaDataUpdatedIdlingResourceListener = Optional.fromNullable(listener);
    }
}
