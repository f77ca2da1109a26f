/*
 * Runs map update, delete and restore requests one at a time through a MapUpdateQueue whose
 * monitor also guards the stash, and forwards MapUpdate observer callbacks to a TaskListener.
 * Enqueue methods schedule at once only when the new request is alone in the queue. After that
 * jobFinished drives progress: it hands the finished handle to the owning request, removes the
 * request once its task is finished, notifies the listener and schedules the new head. Handles
 * that no queued request owns go to the RemovalPackageFetcher. setMapUpdate must run before
 * requests are enqueued or close is called, because MapUpdate and the fetcher are assigned only
 * there.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IRemovalPackageFetcher;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.MapUpdateObserver;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "MapUpdateScheduler")
public class MapUpdateScheduler implements Closeable, MapUpdateObserver {

    /**
     * Fixed-rate period in milliseconds for the trigger runnable, which starts with no initial
     * delay.
     */
    private static final long period = 300;
    private static final int numThreads = 1;

    private final Context mContext;
    private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor = null;
    private Runnable mTriggerRunTask;
    private TaskListener mTaskListener;
    private MapUpdate mMapUpdate;
    private final MapUpdateQueue mMapUpdateQueue = new MapUpdateQueue();
    /**
     * Guarded by the mMapUpdateQueue lock; createQueueStash returns this list itself, and
     * popQueueStash and dropQueueStash later clear it.
     */
    private final List<MapUpdateRequest> mQueueStash = new ArrayList<>();
    private RemovalPackageFetcher mRemovalPackageFetcher;
    private IRemovalPackageFetcher.IRemovalPackageFetcherListener mRemovalPackageFetcherListener;
    /**
     * Set by close; after that the guarded methods stop calling into mMapUpdate.
     */
    private boolean mIsClosed = false;


    public MapUpdateScheduler(Context context, IRemovalPackageFetcher.IRemovalPackageFetcherListener removalPackageFetcherListener) {
        mContext = context;
        mRemovalPackageFetcherListener = removalPackageFetcherListener;
    }

    @Override
    public void close() {
        // Dereferences the fetcher and mMapUpdate without null checks, so setMapUpdate must have
        // been called first.
        mRemovalPackageFetcher.unregister(mRemovalPackageFetcherListener);
        mRemovalPackageFetcher.release();
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdownNow();
        }
        mIsClosed = true;
        mMapUpdate.close();

    }

    public TaskListener getTaskListener() {
        return mTaskListener;
    }

    public void setTaskListener(TaskListener taskListener) {
        mTaskListener = taskListener;
    }

    /**
     * The previous fetcher is unregistered and released, and the previous executor is stopped,
     * before new ones are made, so only one fetcher registration and one periodic trigger are
     * active. A null trigger leaves no new executor running. Requests created earlier keep the
     * MapUpdate they were constructed with.
     */
    public void setMapUpdate(@NonNull MapUpdate mapUpdate, @Nullable Runnable mapUpdateTrigger) {
        mMapUpdate = mapUpdate;
        if (mRemovalPackageFetcher != null) {
            mRemovalPackageFetcher.unregister(mRemovalPackageFetcherListener);
            mRemovalPackageFetcher.release();
        }
        if (mScheduledThreadPoolExecutor != null) {
            mScheduledThreadPoolExecutor.shutdownNow();
        }
        mTriggerRunTask = mapUpdateTrigger;
        mRemovalPackageFetcher = new RemovalPackageFetcher(mContext, mapUpdate);
        mRemovalPackageFetcher.register(mRemovalPackageFetcherListener);
        if (mTriggerRunTask != null) {
            mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(numThreads);
            mScheduledThreadPoolExecutor.scheduleAtFixedRate(mTriggerRunTask, 0, period, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Puts the new request first, then walks the queue from last to first, re-creating each
     * request bound to the current mMapUpdate with no task state and removing the original. For
     * example, with queue [A, B] and new request N, the stash becomes [N, B', A'] and the queue
     * ends up empty.
     */
    public List<MapUpdateRequest> createQueueStash(InstalledPackage installedPackage, MapUpdateTask.TaskType taskType) {
        synchronized (mMapUpdateQueue) {
            mQueueStash.clear();
            mQueueStash.add(new MapUpdateRequest(taskType, installedPackage, mMapUpdate));

            for (int queueItemNr = mMapUpdateQueue.size() - 1; queueItemNr >= 0; queueItemNr--) {
                MapUpdateRequest mapUpdateRequest = mMapUpdateQueue.elementAt(queueItemNr);
                mQueueStash.add(new MapUpdateRequest(mapUpdateRequest.getTaskType(), mapUpdateRequest.getInstalledPackage(), mMapUpdate));
                mMapUpdateQueue.remove(mapUpdateRequest);
            }
        }
        Logger.i("createQueueStash; " + mQueueStash.size() + " requests in stash");
        return mQueueStash;
    }

    /**
     * The stash is copied and cleared under the lock, so the returned list is not affected by
     * later stash changes.
     */
    public List<MapUpdateRequest> popQueueStash() {
        Logger.i("popQueueStash");
        List<MapUpdateRequest> poppedQueue;
        synchronized (mMapUpdateQueue) {
            poppedQueue = new ArrayList<>(mQueueStash);
            mQueueStash.clear();
        }
        return poppedQueue;
    }

    public void dropQueueStash() {
        Logger.i("dropQueueStash");
        synchronized (mMapUpdateQueue) {
            int removedCount = mQueueStash.size();
            mQueueStash.clear();
            Logger.i("Removed " + removedCount + " from stashedQueue");
        }
    }

    /**
     * The new request is scheduled immediately only if it is the sole element after being added;
     * otherwise it waits until jobFinished calls scheduleNext. deleteMap and updateMap follow the
     * same pattern.
     */
    public void restoreMap(InstalledPackage installedPackage) {
        Logger.i("restoreMap");
        synchronized (mMapUpdateQueue) {
            MapUpdateRequest request = new MapUpdateRequest(MapUpdateTask.TaskType.ETaskTypeRestore, installedPackage, mMapUpdate);
            mMapUpdateQueue.addRequest(request);
            if (mMapUpdateQueue.size() == 1 && mMapUpdateQueue.elementAt(0).equals(request)) {
                scheduleNext();
            }
        }
    }

    public void deleteMap(InstalledPackage installedPackage) {
        Logger.i("deleteMap");
        synchronized (mMapUpdateQueue) {
            MapUpdateRequest request = new MapUpdateRequest(MapUpdateTask.TaskType.ETaskTypeDeleteMap, installedPackage, mMapUpdate);
            mMapUpdateQueue.addRequest(request);
            if (mMapUpdateQueue.size() == 1 && mMapUpdateQueue.elementAt(0).equals(request)) {
                scheduleNext();
            }
        }
    }

    /**
     * Drops this package's requests that have not started. If none remain, the result is true. Any
     * remaining latest request must be in progress, or checkArgument throws. Only an update
     * request is actually cancelled, and the task's result is returned; delete and restore
     * requests give false.
     */
    public boolean cancelJob(InstalledPackage installedPackage) {
        Logger.i("cancelMapUpdate");
        boolean cancelResult = false;

        synchronized (mMapUpdateQueue) {
            mMapUpdateQueue.removeAllNotInProgressJobs(installedPackage);
            MapUpdateRequest request = mMapUpdateQueue.findLatestRequest(installedPackage);
            if (request == null) {
                cancelResult = true;
            } else {
                Preconditions.checkArgument(request.isInProgress());
                if (request.getTaskType() == MapUpdateTask.TaskType.ETaskTypeUpdateMap) {
                    cancelResult = request.cancel();
                } else {
                    Logger.w("UI tried to cancel request of type (" + request.getTaskType().name() + "). " +
                            "Only \"updateMap\" requests can be canceled.");
                }
            }
        }
        return cancelResult;
    }

    /**
     * Does nothing after close; the results arrive later through fetchInstalledProductsRegions.
     */
    public void getInstalledProductRegions() {
        if (!mIsClosed) {
            mMapUpdate.getInstalledProductRegions();
        }
    }

    @Override
    public void fetchInstalledProductsRegions(int jobHandle, InstalledPackage[] installedPackages, int error) {
        if (mTaskListener != null) {
            mTaskListener.fetchInstalledProductsRegions(installedPackages, error);
        }
    }

    /**
     * The listener is told a catalog update started even when the scheduler is closed and no
     * request was made.
     */
    public void getRemovalAndUpdatePackagesCatalog() {
        if (!mIsClosed) {
            mMapUpdate.getRemovalAndUpdatePackagesCatalog();
        }
        if (mTaskListener != null) {
            mTaskListener.onTaskCatalogUpdateStarted();
        }
    }

    @Override
    public void versionChanged(String version) {

    }

    @Override
    public void uniqueIdChanged(String uniqueId) {

    }

    @Override
    public void ndsucApiVersionChanged(int companionAppVersion, int headUnitVersion) {
        Logger.i("ndsucApiVersionChanged, companion app version is " + companionAppVersion);
        Logger.i("ndsucApiVersionChanged, head unit version is " + headUnitVersion);
    }

    @Override
    public void updateCatalog(int jobHandle, int type, UpdatePackage[] catalog, int error) {
        // type is used as an index into UpdateCatalogTypes.values(), and catalog.length needs a
        // non-null catalog.
        Logger.d("Update catalog received (job "
                + jobHandle + "): type = " + MapUpdate.UpdateCatalogTypes.values()[type] + "; error = " + error + "; catalog = " + catalog.length);

        if (mTaskListener != null) {
            mTaskListener.catalogIsUpdated(catalog, error);
        }
    }

    @Override
    public void jobAdded(int jobHandle, int state) {
    }

    @Override
    public void jobStarted(int jobHandle) {
    }

    /**
     * The lookup happens under the lock and the listener is called outside it. Progress is
     * reported only for a job owned by a queued, in-progress request, and only when that job is
     * the request's update fetch.
     */
    @Override
    public void jobProgress(int jobHandle, int percentage) {
        com.noveogroup.android.log.Log.i("job " + jobHandle + " progress = " + percentage);
        InstalledPackage installedPackage;
        MapUpdateRequest mapUpdateRequest;
        synchronized (mMapUpdateQueue) {
            mapUpdateRequest = mMapUpdateQueue.findRequestForJob(jobHandle);
            if (mapUpdateRequest == null) {
                return;
            }
            installedPackage = mapUpdateRequest.getInstalledPackage();
        }

        Preconditions.checkNotNull(installedPackage);
        if (mTaskListener != null && mapUpdateRequest.isInProgress() && mapUpdateRequest.getMapUpdateTask().isUpdateJob(jobHandle)) {
            mTaskListener.onTaskProgress(installedPackage, percentage);
        }
    }

    /**
     * preparePackages loads the list and fetchNext starts the first fetch; that fetch's completion
     * arrives through jobFinished when no queued request owns the handle.
     */
    public void triggerRemovalFetcher(List<InstalledPackage> installedPackages) {
        mRemovalPackageFetcher.preparePackages(installedPackages);
        mRemovalPackageFetcher.fetchNext();
    }

    public void cancelRemovalJobs() {
        mRemovalPackageFetcher.cancel();
    }

    public void trimCatalogs(boolean trim) {
        if (!mIsClosed) {
            mMapUpdate.trimCatalogs(trim);
        }
    }

    /**
     * The whole step, including listener callbacks and scheduling the next request, runs while
     * holding the queue lock. Finishes that arrive after close are ignored.
     */
    @Override
    public void jobFinished(int jobHandle, int state, int error) {
        com.noveogroup.android.log.Log.i("jobFinished " + jobHandle + "; state = " + state);
        if (!mIsClosed) {
            synchronized (mMapUpdateQueue) {
                MapUpdateRequest mapUpdateRequest = mMapUpdateQueue.findRequestForJob(jobHandle);
                if (mapUpdateRequest != null) {
                    mapUpdateRequest.processJobFinish(jobHandle, state, error);
                    if (mapUpdateRequest.getMapUpdateTask().isFinished()) {
                        mMapUpdateQueue.remove(mapUpdateRequest);
                        Logger.i("request is removed from the queue as finished; taskname = " + mapUpdateRequest.getTaskType().name());
                        // Only update and delete requests notify the listener, and only when no
                        // not-started request for the same package is still queued, so that
                        // package gets no intermediate result.
                        if ((mapUpdateRequest.getTaskType() == MapUpdateTask.TaskType.ETaskTypeUpdateMap
                                || mapUpdateRequest.getTaskType() == MapUpdateTask.TaskType.ETaskTypeDeleteMap)
                                && !isAnyJobScheduledAndNotStartedYet(mapUpdateRequest.getInstalledPackage())) {
                            //notify UI on finish.
                            notifyTaskFinished(mapUpdateRequest);
                        }

                        // Starts the request that is now at the head, if there is one.
                        scheduleNext();
                    }
                } else {
                    // A handle that no queued request owns is passed to the removal fetcher.
                    processRemovalFetcherJobFinished(jobHandle, state, error);
                }
            }
        }
    }

    /**
     * With EErrorNone, an update reports the package ids of whichever update, highest-removal and
     * removal results exist, and a delete reports completion. Any other error code reports a
     * failure with the request's error code and task type.
     */
    private void notifyTaskFinished(MapUpdateRequest request) {
        final InstalledPackage installedPackage = request.getInstalledPackage();

        if (mTaskListener != null) {
            final MapUpdateTask mapUpdateTask = request.getMapUpdateTask();
            if (mapUpdateTask != null) {
                ArrayList<Integer> packageList = new ArrayList<>();

                if (mapUpdateTask.getErrorCode() == MapUpdate.ErrorTypes.EErrorNone.getValue()) {
                    if (request.getTaskType() == MapUpdateTask.TaskType.ETaskTypeUpdateMap) {
                        if (mapUpdateTask.updateJobResult != null) {
                            packageList.add(mapUpdateTask.updateJobResult.getPackageId());
                        }
                        if (mapUpdateTask.highestRemovalResult != null) {
                            packageList.add(mapUpdateTask.highestRemovalResult.getPackageId());
                        }
                        if (mapUpdateTask.removalJobResult != null) {
                            packageList.add(mapUpdateTask.removalJobResult.getPackageId());
                        }
                        Logger.i("invoke onMapUpdateTaskFinished. packagesList.size = " + packageList.size());
                        mTaskListener.onMapUpdateTaskFinished(installedPackage, packageList);
                    } else if (request.getTaskType() == MapUpdateTask.TaskType.ETaskTypeDeleteMap) {
                        mTaskListener.onMapDeleteTaskFinished(installedPackage);
                    }

                } else {
                    Logger.i("invoke onMapUpdateTaskFailed. Error code = " + request.getErrorCode());
                    mTaskListener.onMapUpdateTaskFailed(installedPackage, request.getErrorCode(), request.getTaskType());
                }
            }
        }

    }

    private boolean isAnyJobScheduledAndNotStartedYet(InstalledPackage installedPackage) {
        synchronized (mMapUpdateQueue) {
            MapUpdateRequest mapUpdateRequest = mMapUpdateQueue.findNotStartedRequest(installedPackage);
            return mapUpdateRequest != null;
        }
    }

    private void processRemovalFetcherJobFinished(int jobHandle, int state, int error) {
        mRemovalPackageFetcher.jobFinished(jobHandle, state, error);
    }

    public void updateMap(@NonNull InstalledPackage installedPackage) {
        synchronized (mMapUpdateQueue) {
            MapUpdateRequest request = new MapUpdateRequest(MapUpdateTask.TaskType.ETaskTypeUpdateMap, installedPackage, mMapUpdate);
            mMapUpdateQueue.addRequest(request);
            if (mMapUpdateQueue.size() == 1 && mMapUpdateQueue.elementAt(0).equals(request)) {
                scheduleNext();
            }
        }
    }

    /**
     * Must run under the mMapUpdateQueue lock, which all of its callers hold. It takes the head
     * request, looks up the latest request for the same package, and removes that package's other
     * requests except the latest. The head is removed when the latest request reports
     * cannotBeExecuted, and then the latest request's schedule() is called.
     */
    private void scheduleNext() {
        Logger.i("scheduleNext. mMapUpdateQueue.size = " + mMapUpdateQueue.size());
        if (!mMapUpdateQueue.isEmpty()) {
            MapUpdateRequest request = mMapUpdateQueue.elementAt(0);
            InstalledPackage installedPackage = request.getInstalledPackage();
            final MapUpdateRequest latestRequest = mMapUpdateQueue.findLatestRequest(installedPackage);
            mMapUpdateQueue.removeAnyOtherRequestsForInstalledPackage(installedPackage, latestRequest);
            if (latestRequest.cannotBeExecuted()) {
                mMapUpdateQueue.remove(request);
            }
            latestRequest.schedule();
        }
    }

    /**
     * Returns false after close without touching mMapUpdate.
     */
    public boolean createAndSaveActionsJson(InstalledPackage[] aInstalledPackages, String aFilePathName) {
        if (mIsClosed) return false;
        return mMapUpdate.createAndSaveActionsJson(aInstalledPackages, aFilePathName);
    }

    /**
     * Returns 0 after close without touching mMapUpdate.
     */
    public long getUsedMapSpace() {
        if (mIsClosed) return 0;
        return mMapUpdate.getUsedMapSpace();
    }

    /**
     * Ignored here; the listener's progress comes from jobProgress instead.
     */
    @Override
    public void onTaskProgress(InstalledPackage installedPackage, int percentage) {
    }

    @Override
    public void onScheduledTaskFinished(InstalledPackage installedPackage, int[] updatePackageIds, int updateType) {
    }

    @Override
    public void onScheduledTaskFailed(InstalledPackage installedPackage, int errorType, int taskType) {
    }

    /**
     * Size changes are forwarded unchanged, and only when a listener is set.
     */
    @Override
    public void freeMapSpaceChanged(long sizeInBytes) {
        if (mTaskListener != null) {
            mTaskListener.freeMapSpaceChanged(sizeInBytes);
        }
    }

    @Override
    public void usedMapSpaceChanged(long sizeInBytes) {
        if (mTaskListener != null) {
            mTaskListener.usedMapSpaceChanged(sizeInBytes);
        }
    }

    @Override
    public void tempMapSpaceChanged(long sizeInBytes) {
        if (mTaskListener != null) {
            mTaskListener.tempMapSpaceChanged(sizeInBytes);
        }
    }

    /**
     * Receives the scheduler's results. onMapDeleteTaskFinished, onMapUpdateTaskFinished and
     * onMapUpdateTaskFailed are called while the queue lock is held.
     */
    public interface TaskListener {

        void onTaskCatalogUpdateStarted();

        void catalogIsUpdated(UpdatePackage[] updatePackages, int error);

        void fetchInstalledProductsRegions(InstalledPackage[] installedPackages, int error);

        void onTaskProgress(InstalledPackage installedPackage, int percentage);

        void onMapDeleteTaskFinished(InstalledPackage installedPackage);

        void onMapUpdateTaskFinished(InstalledPackage installedPackage, ArrayList<Integer> packageIds);

        void onMapUpdateTaskFailed(InstalledPackage installedPackage, int errorCode, MapUpdateTask.TaskType taskType);

        void freeMapSpaceChanged(long sizeInBytes);

        void usedMapSpaceChanged(long sizeInBytes);

        void tempMapSpaceChanged(long sizeInBytes);

    }
}
