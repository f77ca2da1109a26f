/*
 * Wraps one queued map operation (update, delete or restore) for a single installed package and
 * owns the MapUpdateTask that records every job the operation starts. schedule() issues fetch,
 * deletion and catalog-trim jobs through MapUpdate and stores their handles on the task.
 * processJobFinish later matches a finished handle against those stored job results and records
 * the error. The task is created lazily on the first getMapUpdateTask() call, so the status checks
 * treat a missing task as "not started". getErrorCode needs a task that exists and is no longer in
 * progress.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import com.google.common.base.Preconditions;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import nl.sylevia.commons.logging.Logger;

public class MapUpdateRequest {
    private final InstalledPackage mInstalledPackage;
    private MapUpdateTask.TaskType mTaskType;
    /**
     * Stays null until getMapUpdateTask() first runs; all job handles this request creates are
     * stored on this one task.
     */
    private MapUpdateTask mMapUpdateTask;
    private final MapUpdate mMapUpdate;

    public MapUpdateRequest(MapUpdateTask.TaskType taskType, InstalledPackage installedPackage, MapUpdate mapUpdate) {
        mTaskType = taskType;
        mInstalledPackage = installedPackage;
        mMapUpdate = mapUpdate;
    }

    public MapUpdateTask.TaskType getTaskType() {
        return mTaskType;
    }

    public InstalledPackage getInstalledPackage() {
        return mInstalledPackage;
    }

    /**
     * A request whose task was never created counts as not in progress.
     */
    public boolean isInProgress() {
        return mMapUpdateTask != null && mMapUpdateTask.isInProgress();
    }

    public boolean isNotStarted() {
        return mMapUpdateTask == null || mMapUpdateTask.isNotStarted();
    }

    /**
     * Created once and then reused, so the job results that schedule() stores are the same ones
     * processJobFinish later inspects.
     */
    public MapUpdateTask getMapUpdateTask() {
        if (mMapUpdateTask == null) {
            mMapUpdateTask = new MapUpdateTask(mInstalledPackage, mMapUpdate);
        }
        return mMapUpdateTask;
    }

    /**
     * True only for a restore request that has not started (or has no task yet) while its package
     * is in kUpdateDownloaded or kSelectedToInstall; the scheduler then drops the head request
     * from its queue.
     */
    public boolean cannotBeExecuted() {
        boolean cantRestore = mTaskType == MapUpdateTask.TaskType.ETaskTypeRestore && (mInstalledPackage.getState() == InstalledPackage.PackageState.kUpdateDownloaded
                || mInstalledPackage.getState() == InstalledPackage.PackageState.kSelectedToInstall);

        return isNotStarted() && cantRestore;
    }

    /**
     * Update fetches the update package and the highest-version removal package, and calls
     * getUpdateId on both, so both must be present. Delete clears already fetched packages and
     * then fetches the removal. Restore only clears fetched packages. Each type ends by starting a
     * trim job whose handle goes onto the task.
     */
    public void schedule() {
        switch (getTaskType()) {
            case ETaskTypeUpdateMap:
                fetchPackage(mInstalledPackage.getUpdatePackage().getUpdateId(), PackageType.EPackageTypeUpdate);
                fetchPackage(mInstalledPackage.getRemovalPackageForHighestVersion().getUpdateId(), PackageType.EPackageTypeHighestRemoval);
                break;
            case ETaskTypeDeleteMap:
                deleteFetchedUpdatePackages();
                getMapUpdateTask().fetchRemoval();
                break;
            case ETaskTypeRestore:
                deleteFetchedUpdatePackages();
        }
        // trimCatalogs(true) returns the handle that processTrimJobFinished later matches.
        int jobHandle = mMapUpdate.trimCatalogs(true);
        getMapUpdateTask().setTrimJob(jobHandle);
    }

    /**
     * Acts only in the two "fetched" package states; it starts one deletion for each of the update
     * and highest-removal packages that is non-null. In any other state it only logs a warning.
     */
    private void deleteFetchedUpdatePackages() {
        if ((mInstalledPackage.getState() == InstalledPackage.PackageState.kUpdateDownloaded) || (mInstalledPackage.getState() == InstalledPackage.PackageState.kSelectedToInstall)) {
            UpdatePackage updatePackage = mInstalledPackage.getUpdatePackage();
            // Assigning the result forces the task to exist before the deletion jobs are recorded
            // on it.
            mMapUpdateTask = getMapUpdateTask();
            if (updatePackage != null) {
                mMapUpdateTask.startDeletionFetchedUpdate();
            }

            UpdatePackage removalPackageForHighest = mInstalledPackage.getRemovalPackageForHighestVersion();
            if (removalPackageForHighest != null) {
                mMapUpdateTask.startDeletionFetchedHighestRemoval();
            }
        } else {
            Logger.w("deleted fetched is skipped for Request type = " +
                    mTaskType.name() + " because InstalledPackage is neither in Download nor in SelectedToInstall state");
        }
    }

    /**
     * The long handle from fetchJob is stored in the result slot chosen by packageType;
     * EPackageTypeRemoval reaches the default branch and is not recorded.
     */
    private void fetchPackage(int packageId, PackageType packageType) {
        final long jobHandle = mMapUpdate.fetchJob(packageId);
        MapUpdateTask mapUpdateTask = getMapUpdateTask();

        switch (packageType) {
            case EPackageTypeUpdate:
                mapUpdateTask.setUpdateJob(jobHandle, packageId);
                break;
            case EPackageTypeHighestRemoval:
                mapUpdateTask.setHighestRemovalJob(jobHandle, packageId);
                break;
            default:
                break;
        }
    }

    /**
     * The short-circuit || tries the handlers in order and stops at the first one whose stored
     * handle equals jobHandle. The if body is empty, so which handler matched is not used, and a
     * handle matching none changes nothing. checkNotNull throws NullPointerException when there is
     * no package.
     */
    public void processJobFinish(long jobHandle, int state, int error) {
        InstalledPackage installedPackage = getInstalledPackage();
        Preconditions.checkNotNull(installedPackage);
        if (processUpdateJobFinished(jobHandle, state, error) ||
                processRemovalJobForHighestVersionFinished(jobHandle, state, error) ||
                processDeleteUpdateJobFinished(jobHandle, state, error) ||
                processDeleteHighestVersionJobFinished(jobHandle, state, error) ||
                processTrimJobFinished(jobHandle, error)) {
        }
    }

    private boolean processTrimJobFinished(long jobHandle, int error) {
        if (getMapUpdateTask().trimJobResult != null && getMapUpdateTask().trimJobResult.getJobId() == jobHandle) {
            getMapUpdateTask().trimJobResult.setError(error);
            return true;
        }
        return false;
    }

    /**
     * When the fetch was cancelled, a deletion of the files already fetched for the update is
     * started. checkArgument throws IllegalArgumentException if a deletion job is already
     * recorded, so a second cancellation finish on the same task fails instead of starting another
     * deletion.
     */
    private boolean processUpdateJobFinished(long jobHandle, int state, int error) {
        if (getMapUpdateTask().updateJobResult != null && getMapUpdateTask().updateJobResult.getJobId() == jobHandle) {
            getMapUpdateTask().updateJobResult.setError(error);
            if (error == MapUpdate.ErrorTypes.EErrorJobCancelled.getValue()) {
                Logger.i("Removing previously fetched files: " + getInstalledPackage().getUpdatePackage().getUpdateId());
                Preconditions.checkArgument(getMapUpdateTask().deleteFetchedUpdateJobResult == null);
                getMapUpdateTask().startDeletionFetchedUpdate();
            }
            return true;
        }
        return false;
    }

    /**
     * Mirrors the update handler for the highest-version removal fetch: on cancellation it starts
     * exactly one deletion of the fetched removal files and guards against a second one.
     */
    private boolean processRemovalJobForHighestVersionFinished(long jobHandle, int state, int error) {
        if (getMapUpdateTask().highestRemovalResult != null && getMapUpdateTask().highestRemovalResult.getJobId() == jobHandle) {
            InstalledPackage installedPackage = getInstalledPackage();
            MapUpdateTask mapUpdateTask = getMapUpdateTask();
            mapUpdateTask.highestRemovalResult.setError(error);
            if (error == MapUpdate.ErrorTypes.EErrorJobCancelled.getValue()) {
                Logger.i("Removing previously fetched files: " + installedPackage.getRemovalPackageForHighestVersion().getUpdateId());
                Preconditions.checkArgument(getMapUpdateTask().deleteFetchedHighestRemovalJobResult == null);
                getMapUpdateTask().startDeletionFetchedHighestRemoval();
            }
            return true;
        }
        return false;
    }

    private boolean processDeleteUpdateJobFinished(long jobHandle, int state, int error) {
        if (getMapUpdateTask().deleteFetchedUpdateJobResult != null && getMapUpdateTask().deleteFetchedUpdateJobResult.getJobId() == jobHandle) {
            getMapUpdateTask().deleteFetchedUpdateJobResult.setError(error);
            return true;
        }
        return false;
    }

    private boolean processDeleteHighestVersionJobFinished(long jobHandle, int state, int error) {
        if (getMapUpdateTask().deleteFetchedHighestRemovalJobResult != null && getMapUpdateTask().deleteFetchedHighestRemovalJobResult.getJobId() == jobHandle) {
            getMapUpdateTask().deleteFetchedHighestRemovalJobResult.setError(error);
            return true;
        }
        return false;
    }

    /**
     * Throws IllegalStateException while the task is in progress, and NullPointerException if no
     * task was ever created.
     */
    public int getErrorCode() {
        Preconditions.checkState(!isInProgress());
        Preconditions.checkNotNull(mMapUpdateTask);
        return mMapUpdateTask.getErrorCode();
    }

    public boolean cancel() {
        return getMapUpdateTask().cancel();
    }

    /**
     * Selects which result slot fetchPackage writes the new job handle into.
     */
    public enum PackageType {
        EPackageTypeUpdate,
        EPackageTypeHighestRemoval,
        EPackageTypeRemoval
    }

}
