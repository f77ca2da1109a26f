/*
 * Coordinates map updates between this app and a connected head unit. The IDX connection and a
 * scheduler that drives the map update library report back through callbacks, and package states
 * are kept in one shared static list manager before being rebroadcast. After construction,
 * installed regions are requested; fetchInstalledProductsRegions stores them and asks for the
 * removal and update catalog, and catalogIsUpdated merges that catalog, notifies the head unit and
 * starts removal fetches. User actions mark package states and then hand work to the scheduler,
 * while task callbacks set those states to fetched, available or stashed for a later retry. Meta
 * data folder fetches are serialized through a pending counter.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.kpi.MapUpdateKpiManager;
import com.obsatro.aivi.idxproxy.mapmanagement.events.KpiMeasurementEvent;
import com.obsatro.aivi.idxproxy.mapmanagement.events.MapUpdateStatusEvent;
import com.obsatro.aivi.idxproxy.mapmanagement.events.MetaDataEvent;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IRemovalPackageFetcher;
import com.obsatro.idxlibrary.IDXErrorListener;
import com.obsatro.idxlibrary.IDXManager;
import com.obsatro.idxlibrary.IDXMapUpdate;
import com.obsatro.idxlibrary.IDXMapUpdateListener;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.jni.NdsucKeysNative;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdateAction;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Implements the IDX map update and error callbacks and the scheduler's task callbacks; stop must
 * be called to detach from IDX, the event buses, the receiver and the scheduler that the
 * constructors attach to.
 */
@Log(tag = "MapUpdateManager")
public class MapUpdateManager extends MapUpdateBroadcaster implements IDXMapUpdateListener, IDXErrorListener,
        MapUpdateScheduler.TaskListener {

    /**
     * When a packages folder exists on external storage, getUpdateSourceUrl uses it with this
     * prefix as the update source instead of the remote URL.
     */
    private static final String LOCAL_UPDATE_SOURCE_PREFIX = "file://";
    private static final String LOCAL_UPDATE_SOURCE = Environment.getExternalStorageDirectory() + "/packages/";

    /**
     * Static, so every MapUpdateManager instance and the HeadUnitSpaceManager each one builds
     * share the same installed package list and per-package update states.
     */
    private static final MapUpdateInstalledPackageListManager mMapUpdateInstalledPackageListManager =
            new MapUpdateInstalledPackageListManager();
    /** Number of meta data folder fetch requests that are still pending. */
    private int mPendingMapMetaDataRequestCount = 0;

    private final Context mContext;
    private final AutoUpdateManager mAutoUpdateManager;
    private final CatalogPersisterAndComparator mCatalogPersisterAndComparator;
    private final IDXManager mIdxManager;
    private final IDXMapUpdate mIdxMapUpdate;
    /**
     * Both folder paths are set only by the full constructor and stay null in the scheduler-only
     * one.
     */
    private final String mNdsRoot;
    private final String mDownloadFolder;
    private final MapUpdateScheduler mMapUpdateScheduler;
    /**
     * Built on the shared package list and given the head unit's reported free space in
     * freeMapSpaceChanged; calculateFreeSpace is called again after each change that can alter the
     * space a package needs.
     */
    private final HeadUnitSpaceManager mHeadUnitSpaceManager = new HeadUnitSpaceManager(mMapUpdateInstalledPackageListManager);

    /**
     * Volatile, so a value written by connectionChanged on one thread is seen by
     * notifyMapUpdateAvailable on another; the head unit is only pinged while this is true.
     */
    private volatile boolean mIsConnected = false;
    /**
     * Set from KpiMeasurementEvent; while enabled, measurements are started and finished around
     * map update tasks and the removal fetcher is not triggered. The type stays MAP_DOWNLOAD until
     * the first event arrives.
     */
    private boolean mKpiEnabled = false;
    private KpiMeasurementEvent.KpiType mKpiType = KpiMeasurementEvent.KpiType.MAP_DOWNLOAD;
    private final MapUpdateKpiManager mMapUpdateKpiManager = MapUpdateKpiManager.getInstance();

    /**
     * Handed to the scheduler for removal package fetches. Each callback ignores a null package or
     * one without a removal package; otherwise started moves the removal package to fetching,
     * canceled and error move it back to available, and finished moves it to fetched.
     */
    private IRemovalPackageFetcher.IRemovalPackageFetcherListener mRemovalPackageFetcherListener =
            new IRemovalPackageFetcher.IRemovalPackageFetcherListener(){
                @Override
                public void onFetchStarted(InstalledPackage installedPackage) {
                    if (installedPackage != null) {
                        UpdatePackage removalPackage = installedPackage.getRemovalPackage();
                        if (removalPackage != null) {
                            mMapUpdateInstalledPackageListManager.setUpdatePackageStateFetching
                                    (installedPackage, removalPackage.getUpdateId());
                        }
                    }
                }
                @Override
                public void onFetchCanceled(InstalledPackage installedPackage){
                    if (installedPackage != null) {
                        UpdatePackage removalPackage = installedPackage.getRemovalPackage();
                        if (removalPackage != null) {
                            mMapUpdateInstalledPackageListManager.setUpdatePackageStateAvailable
                                    (installedPackage, removalPackage.getUpdateId());
                        }
                    }
                }
                @Override
                public void onFetchError(InstalledPackage installedPackage){
                    if (installedPackage != null) {
                        UpdatePackage removalPackage = installedPackage.getRemovalPackage();
                        if (removalPackage != null) {
                            mMapUpdateInstalledPackageListManager.setUpdatePackageStateAvailable
                                    (installedPackage, removalPackage.getUpdateId());
                        }
                    }
                }

                @Override
                public void onFetchFinished(InstalledPackage installedPackage) {
                    if (installedPackage != null) {
                        UpdatePackage removalPackage = installedPackage.getRemovalPackage();
                        if (removalPackage != null) {
                            mMapUpdateInstalledPackageListManager.setUpdatePackageStateFetched(installedPackage, removalPackage.getUpdateId());
                            // Only the finished case tells the head unit that an update is
                            // available, and that call does nothing while disconnected.
                            notifyMapUpdateAvailable();
                        }
                    }
                }
            };

    /**
     * Full constructor: it derives the working folders, creates the scheduler and the map update
     * library, and only then registers listeners and requests installed regions, whose callbacks
     * use the scheduler set up here.
     */
    public MapUpdateManager(final Context context, IDXManager idxManager) {
        mContext = context;

        mCatalogPersisterAndComparator = CatalogPersisterAndComparator.getInstance(context);

        mIdxManager = idxManager;
        // The casts pick the register overload for each listener interface, since this class
        // implements both.
        mIdxManager.register((IDXMapUpdateListener) this);
        mIdxManager.register((IDXErrorListener) this);
        mIdxMapUpdate = mIdxManager.getIDXMapUpdateInterface();

        // getExternalFilesDir returns null when external storage is unavailable, so internal app
        // storage is used instead.
        File workingDir = context.getExternalFilesDir(null);
        if (workingDir == null) {
            workingDir = context.getFilesDir();
        }
        // Example: working dir W, root folder name R and updates folder name U give an NDS root of
        // W/R and a download folder of W/R/U.
        mNdsRoot = workingDir + "/" + context.getString(R.string.tt_aivi_nds_root_folder_name);
        mDownloadFolder = mNdsRoot + "/" + context.getString(R.string.tt_aivi_nds_updates_folder_name);
        String metaDataFolder = mNdsRoot + "/" + context.getString(R.string.tt_aivi_nds_meta_data_folder);
        // Passed to MapUpdate with a trailing slash, whereas the NDS folders are built without
        // one.
        String cacheFilePath = workingDir.getAbsolutePath() + "/";
        // The bundled cacert.pem asset is resolved to a file so its path can be given to
        // MapUpdate.
        String ssl_cert_file = AssetsHelper.getFileFromAsset(
                context, "cacert.pem").getPath();

        // Map Update Scheduler
        mMapUpdateScheduler = new MapUpdateScheduler(context, mRemovalPackageFetcherListener);
        // Set before MapUpdate is created, so progress and task callbacks from the scheduler reach
        // this manager.
        mMapUpdateScheduler.setTaskListener(this);

        // Three-letter ISO codes, for example "eng" and "USA" for an en_US default locale, passed
        // to MapUpdate.
        final String systemLanguage = Locale.getDefault().getISO3Language();
        final String systemCountry = Locale.getDefault().getISO3Country();

        // Map Update
        final MapUpdate mapUpdate = new MapUpdate(mMapUpdateScheduler, mNdsRoot,
                mDownloadFolder, metaDataFolder, cacheFilePath,
                getUpdateSourceUrl(), mContext.getCacheDir().getAbsolutePath(), ssl_cert_file, systemLanguage, systemCountry);

        mapUpdate.setPreferredUpdateType(0);
        // The run task logs any Throwable from mapUpdate.run and rethrows it, so the failure still
        // propagates to whoever runs the task.
        mMapUpdateScheduler.setMapUpdate(mapUpdate, new Runnable() {
            @Override
            public void run() {
                try {
                    mapUpdate.run();
                } catch (Throwable t) {
                    Logger.w(t, "TriggerRunTask: an exception occurred");
                    throw t;
                }
            }
        });

        // Non-null only here; stop uses that to know whether the receiver and event bus listeners
        // were registered.
        mAutoUpdateManager = new AutoUpdateManager(context);

        registerListeners();
        getInstalledProductRegions();
    }

    /**
     * Creates a manager with the given scheduler; the map update library, auto update manager
     * and listeners are not set up.
     */
    public MapUpdateManager(final Context context, IDXManager idxManager, MapUpdateScheduler mapUpdateScheduler) {
        mContext = context;

        mIdxManager = idxManager;
        mIdxManager.register((IDXMapUpdateListener) this);
        mIdxManager.register((IDXErrorListener) this);
        mIdxMapUpdate = mIdxManager.getIDXMapUpdateInterface();
        mMapUpdateScheduler = mapUpdateScheduler;
        mAutoUpdateManager = null;
        mNdsRoot = null;
        mDownloadFolder = null;
        mCatalogPersisterAndComparator = CatalogPersisterAndComparator.getInstance(context);
    }

    /**
     * Returns the shared preferences instance for the given context rather than for mContext.
     */
    public MapAutoUpdatePreferences getAutoUpdatePreference(final Context context) {
        return MapAutoUpdatePreferences.getInstance(context);
    }


    @Override
    public void stop() {
        // Only the full constructor registers the receiver and event bus subscribers, and
        // unregistering a receiver that was never registered throws on Android, so this is skipped
        // for the scheduler-only constructor.
        if (mAutoUpdateManager != null) {
            unregisterListeners();
        }
        // Clearing the pending count before closing anything means a later fetchMapMetaDataFolder
        // starts fresh.
        reset();
        mCatalogPersisterAndComparator.close();
        if (mAutoUpdateManager != null) {
            mAutoUpdateManager.stop();
        }
        mIdxManager.unregister((IDXMapUpdateListener) this);
        mIdxManager.unregister((IDXErrorListener) this);
        mMapUpdateScheduler.close();
    }

    /**
     * Reset the pending meta data request count.
     */
    public void reset() {
        // After this, the next fetchMapMetaDataFolder call sends a fetch immediately.
        mPendingMapMetaDataRequestCount = 0;
    }

    private void registerListeners() {
        IntentFilter intentFilter = new IntentFilter("com.obsatro.mydrive.mapmanagement.META_DATA_CHANGED");
        // The receiver zeroes the pending count and runs the fetched callback, which reloads
        // installed regions.
        mContext.registerReceiver(mMetaDataChangedReceiver, intentFilter);
        // Sticky registration delivers any MetaDataEvent or KpiMeasurementEvent already posted
        // sticky straight to the matching onEventMainThread method.
        EventBus.getDefault().registerSticky(this);
        StickyEventBusRegistry.get("ModelEventBus").register( this );
    }

    private void unregisterListeners() {
        StickyEventBusRegistry.get("ModelEventBus").unregister(this);
        EventBus.getDefault().unregister(this);
        // Removing the sticky MetaDataEvent stops it from being replayed to the next subscriber
        // that registers sticky.
        MetaDataEvent metaDataEvent = EventBus.getDefault().getStickyEvent(MetaDataEvent.class);
        if (metaDataEvent != null) {
            EventBus.getDefault().removeStickyEvent(metaDataEvent);
        }
        mContext.unregisterReceiver(mMetaDataChangedReceiver);
    }

    // Progress listener
    @Override
    public void onTaskProgress(InstalledPackage installedPackage, int percentage) {
        // Progress is recorded only for packages with an update package; the percentage is stored
        // against that package's update id and then broadcast.
        if (installedPackage.getUpdatePackage() != null) {
            mMapUpdateInstalledPackageListManager.setUpdatePackageDownloadPercentage(installedPackage, installedPackage.getUpdatePackage().getUpdateId(), percentage);
            broadcastProgress(installedPackage, percentage);
        }
    }

    @Override
    public void onTaskCatalogUpdateStarted(){
        final MapUpdateStatusEvent event = new MapUpdateStatusEvent(MapUpdateStatusEvent.MapUpdateStatus.kUpdateCatalogInProgress);
        // Posted sticky so a subscriber that registers later still sees that a catalog update is
        // running; catalogIsUpdated replaces it with kIdle.
        EventBus.getDefault().postSticky(event);
    }

    private void getInstalledProductRegions() {
        mMapUpdateScheduler.getInstalledProductRegions();
    }

    // Product and region catalog callback
    @Override
    public void fetchInstalledProductsRegions(InstalledPackage[] installedPackages, int error) {
        // On failure the stored list is kept as is, except that EErrorMapAccess empties it and
        // broadcasts the empty list; any other error code is only logged.
        if (error != MapUpdate.ErrorTypes.EErrorNone.getValue()) {
            Logger.e("Could not fetch the installed products and regions: " + Integer.toString(error));

            if (error == MapUpdate.ErrorTypes.EErrorMapAccess.getValue()) {
                // There is no access to a valid map, so the list of installed regions MUST be empty!
                mMapUpdateInstalledPackageListManager.clearInstalledPackages();
                packagesStateChanged(mMapUpdateInstalledPackageListManager.getInstalledPackages());
            }

        } else {
            // The installed list is stored before the catalog request, so catalogIsUpdated can
            // merge the catalog into it.
            mMapUpdateInstalledPackageListManager.setInstalledPackages(installedPackages);

            mMapUpdateScheduler.getRemovalAndUpdatePackagesCatalog();

            packagesStateChanged(mMapUpdateInstalledPackageListManager.getInstalledPackages());
            broadcastFreeMapSpaceChanged(mHeadUnitSpaceManager.calculateFreeSpace());
        }
    }


    /**
     * Only one meta data folder fetch is outstanding at a time; further requests are counted and
     * issued one by one as each previous fetch completes.
     */
    @Override
    public void fetchMapMetaDataFolder() {
        // Example: three calls in a row send one fetch and leave the count at 3; the fetched
        // callbacks then step it 3 to 2 to 1 to 0, each sending another fetch, and the callback
        // that finds 0 cancels removal jobs and reloads installed regions.
        if (mPendingMapMetaDataRequestCount == 0) {
            Logger.i("no pending meta data fetch immediately");
            mIdxMapUpdate.fetchMapMetaDataFolder();
        }
        mPendingMapMetaDataRequestCount++;
    }

    /**
     * Returns the update source: the local package folder when it exists, otherwise the
     * configured update URL followed by the native key.
     *
     * @return The update source location.
     */
    private String getUpdateSourceUrl() {
        String url;
        File localLocation = new File(LOCAL_UPDATE_SOURCE);
        if (localLocation.exists()) {
            url = LOCAL_UPDATE_SOURCE_PREFIX + LOCAL_UPDATE_SOURCE;
        } else if (!"".isEmpty()) {
            url = "";
        } else if (("development".toLowerCase()).contains(("development").toLowerCase())){
            url = mContext.getString(R.string.tt_aivi_update_url) + NdsucKeysNative.getDefrobnicated(0);
        } else {
            url = mContext.getString(R.string.tt_aivi_update_url) + NdsucKeysNative.getDefrobnicated(1);
        }
        return url;
    }

    @Override
    public List<InstalledPackage> getInstalledPackages() {
        // The list comes from the shared static manager, so all instances see the same packages.
        return mMapUpdateInstalledPackageListManager.getInstalledPackages();
    }

    public void deleteMap(InstalledPackage installedPackage) {
        if (mMapUpdateScheduler != null) {
            // A package whose update is downloaded or selected to install first has its fetched
            // update packages set back to available and its progress reset to 0.
            if(allowedDeleteFetched(installedPackage)){
                updateStateForDeletionOfFetchedUpdatePackages(installedPackage);
                if (installedPackage.getUpdatePackage() != null) {
                    mMapUpdateInstalledPackageListManager.setUpdatePackageDownloadPercentage(installedPackage, installedPackage.getUpdatePackage().getUpdateId(), 0);
                    broadcastProgress(installedPackage, 0);
                }
            }

            // Only a package with a removal package is handed to the scheduler; its removal
            // package is marked fetching before the job and the operation recorded as not an auto
            // update afterwards.
            if(installedPackage.getRemovalPackage() != null){
                mMapUpdateInstalledPackageListManager.setUpdatePackageStateFetching(installedPackage, installedPackage.getRemovalPackage().getUpdateId());
                mMapUpdateScheduler.deleteMap(installedPackage);
                mMapUpdateInstalledPackageListManager.updateInstalledPackageOperation(installedPackage,
                        installedPackage.getRemovalPackage().getUpdateId(), false);
            }

            // Free space and the package list are rebroadcast whether or not a deletion was
            // queued.
            long freeSpace = mHeadUnitSpaceManager.calculateFreeSpace();
            broadcastFreeMapSpaceChanged(freeSpace);

            packagesStateChanged(getInstalledPackages());
        }
    }

    public void updateMap(InstalledPackage installedPackage, boolean isAutoUpdate) {
        if (mMapUpdateScheduler != null) {
            // Todo: we should have a proper way to mark the maps by requesting an update
            // Todo: (it will disappear/empty Update path of InstalledPackage)
            UpdatePackage selectedPackage = installedPackage.getUpdatePackage();
            // Marks the update package as fetching and records the operation with the auto-update
            // flag; onMapUpdateTaskFailed later reads the package's update operation to treat auto
            // updates differently.
            if (selectedPackage != null) {
                mMapUpdateInstalledPackageListManager.setUpdatePackageStateFetching(installedPackage, selectedPackage.getUpdateId());

                mMapUpdateInstalledPackageListManager.updateInstalledPackageOperation(installedPackage,
                        selectedPackage.getUpdateId(), isAutoUpdate);
            }

            // The removal package for the highest version is marked fetching too; cancelMapUpdate
            // and the deletion path set it back to available.
            UpdatePackage updateActionForPatch = installedPackage.getRemovalPackageForHighestVersion();
            if(updateActionForPatch != null){
                mMapUpdateInstalledPackageListManager.setUpdatePackageStateFetching(installedPackage, updateActionForPatch.getUpdateId());
            }

            // The download measurement starts before the job is queued and ends in
            // onMapUpdateTaskFinished or onMapUpdateTaskFailed.
            if (mKpiEnabled && mKpiType == KpiMeasurementEvent.KpiType.MAP_DOWNLOAD) {
                mMapUpdateKpiManager.startMeasurement(installedPackage);
            }

            mMapUpdateScheduler.updateMap(installedPackage);

            // Free space is rebroadcast only for packages not yet installed.
            if (! installedPackage.isInstalled()) {
                broadcastFreeMapSpaceChanged(mHeadUnitSpaceManager.calculateFreeSpace());
            }

            // Broadcasts the list directly instead of through packagesStateChanged, so the actions
            // file is not rewritten here.
            broadcastInstalledPackages(getInstalledPackages());
        }
    }

    /**
     * Fetched data may be discarded only in the downloaded or selected-to-install states; in other
     * states deleteMap and restore leave the fetched states untouched.
     */
    private boolean allowedDeleteFetched(InstalledPackage installedPackage){
        return  installedPackage.getState() == InstalledPackage.PackageState.kUpdateDownloaded ||
                installedPackage.getState() == InstalledPackage.PackageState.kSelectedToInstall;
    }

    // Set the update package and the removal package for the highest version back to available.
    private void updateStateForDeletionOfFetchedUpdatePackages( final InstalledPackage installedPackage ){
        // Throws IllegalStateException outside those two states; both callers check
        // allowedDeleteFetched first.
        Preconditions.checkState(allowedDeleteFetched( installedPackage ));
        UpdatePackage nextUpdate = installedPackage.getUpdatePackage();
        if (nextUpdate != null) {
            mMapUpdateInstalledPackageListManager.setUpdatePackageStateAvailable(installedPackage, installedPackage.getUpdatePackage().getUpdateId());
        }
        UpdatePackage removalFromFutureUpdateAction = installedPackage.getRemovalPackageForHighestVersion();
        if(removalFromFutureUpdateAction != null){
            mMapUpdateInstalledPackageListManager.setUpdatePackageStateAvailable(installedPackage, installedPackage.getRemovalPackageForHighestVersion().getUpdateId());
        }
    }

    /**
     * Writes the actions file before broadcasting the same list.
     */
    private void packagesStateChanged(List<InstalledPackage> installedPackages) {
        writeActions(installedPackages);
        broadcastInstalledPackages(installedPackages);
    }

    @Override
    public void cancelMapUpdate(InstalledPackage installedPackage) {
        if (mMapUpdateScheduler != null) {
            // States are reset only when the scheduler reports that the job was canceled; the
            // operation is cleared and the list and free space rebroadcast in either case.
            boolean isCanceled = mMapUpdateScheduler.cancelJob(installedPackage);

            UpdatePackage nextUpdateAction = installedPackage.getUpdatePackage();
            if (isCanceled && nextUpdateAction != null) {
                mMapUpdateInstalledPackageListManager.setUpdatePackageDownloadPercentage(installedPackage, nextUpdateAction.getUpdateId(), 0);
                broadcastProgress(installedPackage, 0);
                mMapUpdateInstalledPackageListManager.setUpdatePackageStateAvailable(installedPackage, nextUpdateAction.getUpdateId());
            }

            UpdatePackage removalActionForPatch = installedPackage.getRemovalPackageForHighestVersion();

            //Reset the fetching state
            if(isCanceled && removalActionForPatch != null){
                mMapUpdateInstalledPackageListManager.setUpdatePackageStateAvailable(installedPackage, removalActionForPatch.getUpdateId());
            }

            mMapUpdateInstalledPackageListManager.clearInstalledPackageOperation(installedPackage);
            packagesStateChanged(mMapUpdateInstalledPackageListManager.getInstalledPackages());
            broadcastFreeMapSpaceChanged(mHeadUnitSpaceManager.calculateFreeSpace());
        }
    }

    @Override
    public void restore(InstalledPackage installedPackage) {
        // The scheduler is asked to restore the map only in the downloaded or selected-to-install
        // states; the progress reset and operation clearing below run in every case.
        if(allowedDeleteFetched(installedPackage)){
            updateStateForDeletionOfFetchedUpdatePackages(installedPackage);
            mMapUpdateScheduler.restoreMap(installedPackage);
        }

        if (installedPackage.getUpdatePackage() != null) {
            mMapUpdateInstalledPackageListManager.setUpdatePackageDownloadPercentage(installedPackage, installedPackage.getUpdatePackage().getUpdateId(), 0);
            broadcastProgress(installedPackage, 0);
        }

        mMapUpdateInstalledPackageListManager.clearInstalledPackageOperation(installedPackage);

        packagesStateChanged(getInstalledPackages());
        broadcastFreeMapSpaceChanged(mHeadUnitSpaceManager.calculateFreeSpace());
    }

    // Retry all failed request
    @Override
    public void retryAllStashedMapRequests() {
        // popQueueStash returns the requests saved by handleStashMapUpdateTask; each is replayed
        // through the public method for its task type, and update requests are retried as manual
        // updates. Task types not listed in the switch are skipped.
        List<MapUpdateRequest> stashedMapUpdateRequests = mMapUpdateScheduler.popQueueStash();

        for (MapUpdateRequest request : stashedMapUpdateRequests) {

            switch (request.getTaskType()) {
                case ETaskTypeCancelUpdate:
                    cancelMapUpdate(request.getInstalledPackage());
                    break;
                case ETaskTypeDeleteMap:
                    deleteMap(request.getInstalledPackage());
                    break;
                case ETaskTypeRestore:
                    restore(request.getInstalledPackage());
                    break;
                case ETaskTypeUpdateMap:
                    updateMap(request.getInstalledPackage(), false);
                    break;
            }
        }
        stashedMapUpdateRequests.clear();
    }

    @Override
    public void cancelAllStashedMapRequests() {
        // Drops the stash without replaying it; the stashed packages were already reset to
        // available when they were stashed.
        mMapUpdateScheduler.dropQueueStash();
    }

    public boolean isNavigationType(InstalledPackage installedPackage) {
        return mMapUpdateInstalledPackageListManager.isNavigationType(installedPackage);
    }

    @Override
    public int getAvailableUpdatesCount(){
        // Counts come from the shared list manager by package state.
        return mMapUpdateInstalledPackageListManager.getUpdateStateCount(InstalledPackage.PackageState.kUpdateAvailable);
    }

    @Override
    public int getDownloadedUpdatesCount(){
        return mMapUpdateInstalledPackageListManager.getUpdateStateCount(InstalledPackage.PackageState.kUpdateDownloaded);
    }

    @Override
    public long getFreeMapSpace(){
        // Computed from the package list and the head unit's figure, whereas getFreeHeadUnitSpace
        // returns the raw reported figure.
        return mHeadUnitSpaceManager.calculateFreeSpace();
    }

    @Override
    public long getFreeHeadUnitSpace() {
        return mHeadUnitSpaceManager.getFreeSpaceFromHeadUnit();
    }

    @Override
    public long getUsedMapSpace(){
        return mMapUpdateScheduler.getUsedMapSpace();
    }

    /**
     * Static; measures usable space on this device's external storage, not on the head unit.
     */
    public static long getAvailableLocalStorage(){
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public int getRemovalPackagesCount() {
        return mMapUpdateInstalledPackageListManager.getUpdateStateCount(InstalledPackage.PackageState.kSelectedToRemove);
    }

    public int getInstallPackagesCount() {
        return mMapUpdateInstalledPackageListManager.getUpdateStateCount(InstalledPackage.PackageState.kSelectedToInstall);
    }

    // Update catalog callback
    @Override
    public void catalogIsUpdated(UpdatePackage[] updatePackages, int error) {
        // Only trimming is skipped on error; the catalog is still merged and the status set back
        // to idle, so the in-progress sticky event does not stay posted.
        if (error != MapUpdate.ErrorTypes.EErrorNone.getValue()) {
            Logger.e("Could not fetch the update catalog: " + Integer.toString(error));
        } else {
            // Trim the catalog to the actually available updates
            mMapUpdateScheduler.trimCatalogs(true);
        }

        // Integrate the received catalog with the InstalledProducts and Regions.
        mMapUpdateInstalledPackageListManager.mergeUpdatesCatalog(Arrays.asList(updatePackages));

        // clear the state of the update catalog status
        final MapUpdateStatusEvent event = new MapUpdateStatusEvent(MapUpdateStatusEvent.MapUpdateStatus.kIdle);
        EventBus.getDefault().postSticky(event);

        notifyMapUpdateAvailable();
        triggerRemovalFetcher();

        packagesStateChanged(mMapUpdateInstalledPackageListManager.getInstalledPackages());
        broadcastFreeMapSpaceChanged(mHeadUnitSpaceManager.calculateFreeSpace());

        // finally after the complete update of all lists persist the product and catalog history.
        if (mCatalogPersisterAndComparator.containsNewUpdates(updatePackages)) {
            mCatalogPersisterAndComparator.storeCatalog(updatePackages);
            new MapUpdateNotification(mContext).display();
        }
    }

    private void triggerRemovalFetcher() {
        // Removal fetches are not started while KPI measurement is enabled.
        if (!mKpiEnabled) {
            mMapUpdateScheduler.triggerRemovalFetcher(mMapUpdateInstalledPackageListManager.getInstalledPackages());
        }
    }

    @Override
    public void onMapUpdateTaskFinished(InstalledPackage installedPackage, ArrayList<Integer> fetchedActions) {
        // The download measurement finishes here with false and in the failure path with true; in
        // transfer mode the measurement starts when the download finishes.
        if (mKpiEnabled) {
            if (mKpiType == KpiMeasurementEvent.KpiType.MAP_DOWNLOAD) {
                mMapUpdateKpiManager.finishMeasurement(installedPackage, false);
            } else if (mKpiType == KpiMeasurementEvent.KpiType.MAP_TRANSFER) {
                mMapUpdateKpiManager.startMeasurement(installedPackage);
            }
        }

        // Each id in fetchedActions is marked fetched, as update ids are elsewhere.
        for(int actionIndex : fetchedActions){
            mMapUpdateInstalledPackageListManager.setUpdatePackageStateFetched(installedPackage, actionIndex);
        }

        // The stored percentage is set to 100 only when an update package exists, but 100 is
        // broadcast either way.
        if (installedPackage.getUpdatePackage() != null) {
            mMapUpdateInstalledPackageListManager.setUpdatePackageDownloadPercentage(installedPackage, installedPackage.getUpdatePackage().getUpdateId(), 100);
        }

        notifyMapUpdateAvailable();
        broadcastProgress(installedPackage, 100);
        packagesStateChanged(getInstalledPackages());
    }

    @Override
    public void onMapUpdateTaskFailed(InstalledPackage installedPackage, int errorCode, MapUpdateTask.TaskType taskType) {

        // Auto update failures show a notification and are never stashed; for example a manual
        // update failing with EErrorNoNetworkConnection is stashed, while an auto update failing
        // the same way, or any failure with another code, is reset to available.
        if (installedPackage.getUpdateAction().getUpdateOperation() == UpdateAction.UpdateOperation.kOperationAutoUpdate.ordinal()) {
            (new AutoUpdateFailedNotification(mContext)).display(installedPackage, errorCode);
        }


        // Closes the download measurement that updateMap started, marked with true here.
        if (mKpiEnabled && mKpiType == KpiMeasurementEvent.KpiType.MAP_DOWNLOAD) {
            mMapUpdateKpiManager.finishMeasurement(installedPackage, true);
        }

        // A failed auto update is not stashed for a retry.
        if (installedPackage.getUpdateAction().getUpdateOperation() != UpdateAction.UpdateOperation.kOperationAutoUpdate.ordinal() &&
                (errorCode == MapUpdate.ErrorTypes.EErrorCommunicationError.getValue() || errorCode == MapUpdate.ErrorTypes.EErrorNoNetworkConnection.getValue() )) {

               handleStashMapUpdateTask(installedPackage, taskType);
        } else {
            handleMapUpdateTaskFailed(installedPackage);
        }
        packagesStateChanged(getInstalledPackages());
    }

    @Override
    public void onMapDeleteTaskFinished(InstalledPackage item) {
        notifyMapUpdateAvailable();
    }


    /**
     * Clears the operation, sets the update package back to available at 0 percent when there is
     * one, and broadcasts 0 progress in every case.
     */
    private void handleMapUpdateTaskFailed(InstalledPackage installedPackage) {
        mMapUpdateInstalledPackageListManager.clearInstalledPackageOperation(installedPackage);
        if (installedPackage.getUpdatePackage() != null) {
            mMapUpdateInstalledPackageListManager.setUpdatePackageStateAvailable(installedPackage, installedPackage.getUpdatePackage().getUpdateId());
            mMapUpdateInstalledPackageListManager.setUpdatePackageDownloadPercentage(installedPackage, installedPackage.getUpdatePackage().getUpdateId(), 0);
        }

        broadcastProgress(installedPackage, 0);
    }

    private void handleStashMapUpdateTask(InstalledPackage installedPackage, MapUpdateTask.TaskType taskType) {

        // Each request the scheduler puts into the stash is reset as failed so it shows as
        // available until retryAllStashedMapRequests replays it; the network error is then
        // broadcast once.
        List<MapUpdateRequest> stashedMapUpdateRequests = mMapUpdateScheduler.createQueueStash(installedPackage, taskType);
        for (MapUpdateRequest request : stashedMapUpdateRequests) {
            handleMapUpdateTaskFailed(request.getInstalledPackage());
        }

        broadcastNetworkErrorDuringDownload();
    }

    private void writeActions(List<InstalledPackage> installedPackages) {
        // Only packages that are not "all regions" and have a defined update operation get an
        // action; the actions are saved in the download folder.
        List<InstalledPackage> onlyIPsWithAnAction = new ArrayList<>();
        // For example, of an all-regions package, a package with an undefined operation and a
        // package with an auto update operation, only the last is written.
        for(int i = 0; i < installedPackages.size(); ++i){
            if(!installedPackages.get(i).isAllRegions() &&
              installedPackages.get(i).getUpdateAction() != null &&
              installedPackages.get(i).getUpdateAction().getUpdateOperation() != UpdateAction.UpdateOperation.kOperationUndefined.ordinal()){
                onlyIPsWithAnAction.add(installedPackages.get(i));
            }
        }
        // An empty array is still passed, so the saved actions are replaced even when no package
        // has an action.
        mMapUpdateScheduler.createAndSaveActionsJson(onlyIPsWithAnAction.toArray(new InstalledPackage[onlyIPsWithAnAction.size()]),
                mDownloadFolder);
    }

    @Override
    public void freeMapSpaceChanged(long freeMapSpace) {
        // The head unit's figure is stored first so calculateFreeSpace includes it.
        mHeadUnitSpaceManager.setFreeSpaceFromHeadUnit(freeMapSpace);
        broadcastFreeMapSpaceChanged(mHeadUnitSpaceManager.calculateFreeSpace());
    }

    @Override
    public void usedMapSpaceChanged(long usedSpace) {
        broadcastUsedMapSpaceChanged(usedSpace);
    }

    @Override
    public void tempMapSpaceChanged(long tempSpace) {
        broadcastTempMapSpaceChanged(tempSpace);
    }

    @Override
    public void onMapMetaDataFolderFetched() {
        Logger.i("onMapMetaDataFolderFetched");

        // The broadcast receiver and the debug MetaDataEvent also enter here.
        if (mPendingMapMetaDataRequestCount != 0) {
            Logger.i("Fetching the next meta_data");
            /* There are still meta data fetches pending: decrease the count and request the next one. */
            mPendingMapMetaDataRequestCount--;
            mIdxMapUpdate.fetchMapMetaDataFolder();
        } else {
            // With no fetch pending, queued removal jobs are canceled and installed regions
            // reloaded, which restarts the chain through fetchInstalledProductsRegions and
            // catalogIsUpdated.
            mMapUpdateScheduler.cancelRemovalJobs();

            // Fetch all installed packages from the headunit
            getInstalledProductRegions();
        }
    }

    @Override
    public void onNotifyMapMetaDataChanged() {
        Logger.i("onNotifyMapMetaDataChanged");
        // Goes through the counter, so a change reported while a fetch is running is queued rather
        // than sent twice at once.
        fetchMapMetaDataFolder();
        broadcastMapMetaDataChange();
    }


    // Error callback
    @Override
    public void onError(int errorType, int id) {
        // IDX errors are only logged; no package state changes here.
        Logger.i("onError: (errorType: "+errorType+"), id = " + id );
    }


    /**
     * Inform the headunit of a map update available
     */
    private void notifyMapUpdateAvailable() {
        if(mIsConnected){
            mIdxMapUpdate.notifyMapUpdateAvailable();
        }
    }

    /**
     *
     * @param connected true is connected, false is disconnected
     */
    public void connectionChanged(boolean connected) {
        // Set by the caller on connect and disconnect; it gates notifyMapUpdateAvailable.
        mIsConnected = connected;
    }

    public BroadcastReceiver mMetaDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Zeroing the count first makes onMapMetaDataFolderFetched take its reload branch
            // instead of requesting another fetch.
            mPendingMapMetaDataRequestCount = 0;
            onMapMetaDataFolderFetched();
        }
    };

    /**
     * Debug only inform that meta data has been updated
     */
    public void onEventMainThread(MetaDataEvent event) {
        // The MainThread suffix makes EventBus deliver this on the UI thread, which Toast needs;
        // sticky registration also delivers a MetaDataEvent posted earlier.
        Toast.makeText(mContext, "Debug meta data update " + event.getMetaData(), Toast.LENGTH_SHORT).show();
        onMapMetaDataFolderFetched();
    }

    public void onEventMainThread( KpiMeasurementEvent event ) {
        Toast.makeText(mContext, "Kpi measurements enabled " + event.isEnabled(), Toast.LENGTH_SHORT).show();

        // Both KPI fields change together; updateMap, the task callbacks and triggerRemovalFetcher
        // use the new values from then on.
        mKpiEnabled = event.isEnabled();
        mKpiType = event.getType();
    }
}
