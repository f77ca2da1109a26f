/*
 * Binds to the map update service, sorts the package list it reports into four display sections
 * plus per-state counters, and hands everything to the bound callback on the UI thread. onBind
 * registers on the "ModelEventBus" sticky bus and binds IdxService once per bind cycle, guarded by
 * mIsBound, and onUnbind undoes both. When the service connects, the binder is cast, this model
 * registers as its listener, and the current package list and free and used space are replayed
 * through the same listener methods the service later calls itself. The action methods such as
 * deleteMap pass straight to the binder and do nothing while it is null. Connection state arrives
 * as bus events and is passed on only when it changes.
 */
package com.obsatro.mydrive.gui.fragments.mapupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.common.eventbus.Subscribe;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateBinder;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateInstalledPackageListManager;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IMapUpdateListener;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.gui.activities.ErrorActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "MapUpdateViewModel")
public class MapUpdateViewModel extends ViewModel<MapUpdateViewModel.Callback> implements IMapUpdateListener {

    /**
     * Receiver of every UI notification; replaced on each onBind and not cleared by onUnbind.
     */
    private MapUpdateViewModel.Callback mCallback;
    /**
     * Keeps bus registration and service binding to once per bind cycle.
     */
    private boolean mIsBound = false;
    /**
     * Set by the service connection or by setMapUpdate, and null before connecting and after a
     * disconnect, which turns the action methods into no-ops.
     */
    private MapUpdateBinder mMapUpdate = null;

    /**
     * Section lists are rebuilt on every package list; copy-on-write lists let a caller iterate a
     * snapshot while a rebuild clears and refills them.
     */
    private final List<InstalledPackage> mInstalledRegions = new CopyOnWriteArrayList<>();
    private final List<InstalledPackage> mPendingRegions = new CopyOnWriteArrayList<>();
    private final List<InstalledPackage> mAvailableRegions = new CopyOnWriteArrayList<>();
    private final List<InstalledPackage> mNotInstalledRegions = new CopyOnWriteArrayList<>();
    /**
     * Starts false, so a first ConnectedState of false sends nothing while true is passed on.
     */
    private boolean mIsConnected = false;

    // Counters
    private int mUpdatesAvailableCount = 0;
    private int mUpdatesDownloadedCount = 0;
    private int mUpdatesInProgressCount = 0;
    private int mUpdatesUpToDateCount = 0;
    private int mSelectedToInstallCount = 0;
    private int mSelectedToRemoveCount = 0;
    /**
     * The not-installed and unknown counts have no getter; they feed hasPackages and the callback
     * only.
     */
    private int mNotInstalledCount = 0;
    private int mStateUnknownCount = 0;

    /**
     * Used to bind the service, read shared preferences and start the error screen.
     */
    private final Context mContext;

    public MapUpdateViewModel(final Context context) {
        super();
        mContext = context;
    }

    @Override
    protected void onUnbind() {
        Logger.i("onUnbind()");
        // A second onUnbind without a bind in between does nothing.
        if (mIsBound) {
            mIsBound = false;
            if(mMapUpdate != null) {
                // Removing the listener first stops service pushes before the connection is
                // dropped.
                mMapUpdate.unregister(this);
            }
            mContext.unbindService(mServiceConnection);
            StickyEventBusRegistry.get("ModelEventBus").unregister(this);
        }
    }

    @Override
    protected void onBind(final MapUpdateViewModel.Callback callback) {
        Logger.i("onBind()");

        mCallback = callback;

        // A repeated onBind only swaps the callback; onBound is still posted every time.
        if (!mIsBound) {
            StickyEventBusRegistry.get("ModelEventBus").register(this);
            mIsBound = true;
            mContext.bindService(new Intent(mContext, IdxService.class),
                    mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // onBound can arrive before the service has connected; package data follows later through
        // onServiceConnected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.onBound();
            }
        });
    }

    // Handle communication to MapUpdate service
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service must hand back a MapUpdateBinder, otherwise this cast throws
            // ClassCastException.
            mMapUpdate = (MapUpdateBinder) service;

            if (mMapUpdate != null) {
                // Registering before reading the snapshot means a change pushed while it is read
                // still reaches this listener.
                mMapUpdate.register(MapUpdateViewModel.this);

                // Process what we missed.
                final List<InstalledPackage> newList = mMapUpdate.getInstalledPackages();
                final long freeSizeInBytes = mMapUpdate.getFreeMapSpace();
                final long usedSizeInBytes = mMapUpdate.getUsedMapSpace();
                // Replaying through the listener methods gives the UI the same path for the first
                // data as for later pushes.
                onInstalledPackagesReceived(newList);
                onFreeMapSpaceChanged(freeSizeInBytes);
                onUsedMapSpaceChanged(usedSizeInBytes);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the binder is dropped; mIsBound stays true, so the next onUnbind still unbinds.
            mMapUpdate = null;
        }
    };

    /**
     * Sets the binder directly without registering this model as its listener.
     */
    public void setMapUpdate(final MapUpdateBinder mapUpdate) {
        mMapUpdate = mapUpdate;
    }

    public void retryAllStashedMapRequests() {
        if (mMapUpdate != null) {
            mMapUpdate.retryAllStashedMapRequests();
        }
    }

    public void cancelAllStashedMapRequests() {
        if (mMapUpdate != null) {
            mMapUpdate.cancelAllStashedMapRequests();
        }
    }

    public void deleteMap(final InstalledPackage item) {
        if (mMapUpdate != null) {
            mMapUpdate.deleteMap(item);
        }
    }

    public void updateMap(final InstalledPackage item) {
        if (mMapUpdate != null) {
            mMapUpdate.updateMap(item);
        }
    }

    public void cancelUpdate(final InstalledPackage item) {
        if (mMapUpdate != null) {
            mMapUpdate.cancelMapUpdate(item);
        }
    }

    public void restore(final InstalledPackage item) {
        if (mMapUpdate != null) {
            mMapUpdate.restore(item);
        }
    }

    public List<InstalledPackage> getInstalledRegions() {
        return mInstalledRegions;
    }

    public List<InstalledPackage> getAvailableRegions() {
        return mAvailableRegions;
    }

    public List<InstalledPackage> getPendingRegions() {
        return mPendingRegions;
    }

    /**
     * True when a downloaded update waits or any package is selected to install or remove, the
     * latter covering both kSelectedToRemove and kPrepareToRemove.
     */
    public boolean areUpdatesPending() {
        return (mUpdatesDownloadedCount > 0)
                || (mSelectedToInstallCount > 0)
                || (mSelectedToRemoveCount > 0);
    }

    public int getUpdatesDownloadedCount() { return mUpdatesDownloadedCount; }

    public int getUpdatesAvailableCount() { return mUpdatesAvailableCount; }

    public int getUpdatesInProgressCount() { return mUpdatesInProgressCount; }

    public int getUpdatesUpToDateCount() { return mUpdatesUpToDateCount; }

    public boolean isConnected() {
        return mIsConnected;
    }

    public long getFreeHeadUnitSpace() {
        // Returns 0 while no binder is set.
        return (mMapUpdate != null) ? mMapUpdate.getFreeHeadUnitSpace() : 0;
    }

    /**
     * Clearing first makes sections and counters describe only the latest list, never a sum over
     * lists.
     */
    private void resetInstalledPackages() {
        mInstalledRegions.clear();
        mAvailableRegions.clear();
        mPendingRegions.clear();
        mNotInstalledRegions.clear();
        mUpdatesDownloadedCount = 0;
        mUpdatesAvailableCount = 0;
        mUpdatesInProgressCount = 0;
        mUpdatesUpToDateCount = 0;
        mSelectedToInstallCount = 0;
        mSelectedToRemoveCount = 0;
        mNotInstalledCount = 0;
        mStateUnknownCount = 0;
    }

    /**
     * True when any counted state had at least one kept package; all-regions and non-navigation
     * packages never count.
     */
    public boolean hasPackages() {
        return (mUpdatesDownloadedCount > 0)
                || (mUpdatesAvailableCount > 0)
                || (mUpdatesInProgressCount > 0)
                || (mUpdatesUpToDateCount > 0)
                || (mSelectedToInstallCount > 0)
                || (mSelectedToRemoveCount > 0)
                || (mNotInstalledCount > 0)
                || (mStateUnknownCount > 0);
    }

    @Override
    public void onInstalledPackagesReceived(final List<InstalledPackage> list) {
        // An empty list still reaches the callback, as empty sections and zero counts.
        resetInstalledPackages();
        for (final InstalledPackage item : list) {
            // Ignore "All regions" package.
            if (item.isAllRegions()) {
                continue;
            }
            // Only navigation-type packages are kept; this asks the binder, so mMapUpdate must be
            // set when a list arrives.
            if (!mMapUpdate.isNavigationType(item)) {
                continue;
            }

            // The four section tests are independent, so one package can appear in several
            // sections or in none.
            if (MapUpdateInstalledPackageListManager.showInNotInstalled(item)) {
                mNotInstalledRegions.add(item);
            }

            if (MapUpdateInstalledPackageListManager.showInPending(item)) {
                mPendingRegions.add(item);
            }

            if (MapUpdateInstalledPackageListManager.showInAvailable(item)) {
                mAvailableRegions.add(item);
            }

            if (MapUpdateInstalledPackageListManager.showInInstalled(item)) {
                mInstalledRegions.add(item);
            }

            // Each item is counted by its state, in addition to the sections it appears in.
            switch (item.getState()) {
                case kUpdateDownloaded:
                    mUpdatesDownloadedCount++;
                    break;
                case kUpdateAvailable:
                    mUpdatesAvailableCount++;
                    break;
                case kDownloadInProgress:
                    mUpdatesInProgressCount++;
                    break;
                case kUpToDate:
                    mUpdatesUpToDateCount++;
                    break;
                case kSelectedToRemove:
                case kPrepareToRemove:
                    mSelectedToRemoveCount++;
                    break;
                case kSelectedToInstall:
                    mSelectedToInstallCount++;
                    break;
                case kNotInstalled:
                    mNotInstalledCount++;
                    break;
                case kStateUnknown:
                    mStateUnknownCount++;
                    break;
            }
        }

        // The runnable reads the fields when it runs, not when posted, so it reports whatever
        // state the model holds at that moment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.updateInstalledPackages(mInstalledRegions);
                mCallback.updateAvailablePackages(mAvailableRegions);
                mCallback.updatePendingPackages(mPendingRegions);
                // The not-installed section is reported through the removed-packages callback.
                mCallback.updateRemovedPackages(mNotInstalledRegions);
                mCallback.updatesDownloadedCount(mUpdatesDownloadedCount);
                mCallback.updatesAvailableCount(mUpdatesAvailableCount);
                mCallback.updatesInProgressCount(mUpdatesInProgressCount);
                mCallback.updatesUpToDateCount(mUpdatesUpToDateCount);
                mCallback.updatesSelectedToRemoveCount(mSelectedToRemoveCount);
                mCallback.updatesSelectedToInstallCount(mSelectedToInstallCount);
                mCallback.updatesUnknownCount(mStateUnknownCount);
                mCallback.updatesNotInstalledCount(mNotInstalledCount);
            }
        });
    }

    @Override
    public void onProgress(final InstalledPackage item, final int progressValue) {
        // Progress is passed on unchanged; the model keeps no per-package progress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.updateProgress(item, progressValue);
            }
        });
    }

    @Override
    public void onMapMetaDataChangeReceived() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.metadataUpdated();
            }
        });
    }

    @Override
    public void onFreeMapSpaceChanged(final long sizeInBytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences sharedPrefs = mContext.getSharedPreferences("SharedPrefMyDrive", Context.MODE_PRIVATE);
                // A negative size opens the no-space error screen only while "NewSession" is true,
                // with true as the default when the key is absent; a first report of -1 shows the
                // screen, a second -1 only reaches the callback.
                if (sizeInBytes < 0 && sharedPrefs.getBoolean("NewSession", true)) {
                    // The flag is cleared before the activity starts, and apply updates the
                    // in-memory preferences at once, so another report in the same runnable pass
                    // sees false.
                    sharedPrefs.edit().putBoolean("NewSession", false).apply();
                    final Intent intent = new Intent(mContext, ErrorActivity.class);
                    intent.putExtra("ErrorScreenTypeKey", ErrorActivity.ErrorViewType.NO_SPACE_LEFT_ON_HEAD_UNIT);
                    mContext.startActivity(intent);
                }
                // The callback gets the raw size, negative values included.
                mCallback.freeMapSpaceChanged(sizeInBytes);
            }
        });
    }

    @Override
    public void onUsedMapSpaceChanged(final long sizeInBytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.usedMapSpaceChanged(sizeInBytes);
            }
        });
    }

    @Override
    public void onTempMapSpaceChanged(final long sizeInBytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.tempMapSpaceChanged(sizeInBytes);
            }
        });
    }

    @Override
    public void onNetworkErrorDuringDownload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.networkErrorDuringDownload();
            }
        });
    }

    @Subscribe
    public void connectedChanged(final ConnectedState connectedState) {
        try {
            final boolean connected = connectedState.isConnected();
            // Equal repeated events are dropped, so the callback sees only changes.
            if (mIsConnected != connected) {
                mIsConnected = connected;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field at run time, so the value sent is the latest state, not
                        // the one that caused the post.
                        mCallback.connectedChanged(mIsConnected);
                    }
                });
            }
        } catch (final Throwable ex) {
            // The exception is logged and then rethrown, so it still reaches the event bus that
            // delivered the event.
            Logger.e("Exception occurred: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Every method of this interface is called by the model from inside runOnUiThread.
     */
    public interface Callback extends ViewModel.Callback {
        void updateInstalledPackages(List<InstalledPackage> list);

        void updateAvailablePackages(List<InstalledPackage> list);

        void updatePendingPackages(List<InstalledPackage> list);

        void updateRemovedPackages(List<InstalledPackage> list);

        void updatesDownloadedCount(int countInIu);

        void updatesAvailableCount(int countInIu);

        void updatesInProgressCount(int count);

        void updatesUpToDateCount(int countInIu);

        void updatesSelectedToRemoveCount(int countInIu);

        void updatesSelectedToInstallCount(int countInIu);

        void updatesUnknownCount(int countInIu);

        void updatesNotInstalledCount(int countInIu);

        /**
         * progressValue is passed through exactly as the service reported it.
         */
        void updateProgress(InstalledPackage item, int progressValue);

        void metadataUpdated();

        void freeMapSpaceChanged(long sizeInBytes);

        void usedMapSpaceChanged(long sizeInBytes);

        void tempMapSpaceChanged(long sizeInBytes);

        void networkErrorDuringDownload();

        void connectedChanged(boolean isConnected);
    }

}
