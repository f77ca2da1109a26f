package com.obsatro.aivi.idxproxy.mapmanagement;

import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

/**
 * A MapUpdateTask contains the necessary information to perform a update/cancel of a (previously started) update of a package.
 * All relevant data for this task will be stored within this object. A task can consist of multiple jobs, e.g. a remove job, an update job
 * and a delete fetched job (in case the task was cancelled)
 */
public class MapUpdateTask {

    /**
     * The different types a MapUpdateTask can have
     */
    public enum TaskType {
        ETaskTypeUpdateMap,
        ETaskTypeCancelUpdate,
        ETaskTypeDeleteMap,
        ETaskTypeRestore,
    }

    private final MapUpdate mMapUpdate; //The MapUpdate library, used for starting/cancelling jobs

    public JobResult trimJobResult;
    public JobResult updateJobResult; //The job result for the update
    public JobResult highestRemovalResult; //The job result for the removal of the highest removal, if needed

    public final InstalledPackage mInstalledPackage; //The package to update / cancelled
    public JobResult removalJobResult; //The job result for the removal
    public JobResult deleteFetchedUpdateJobResult;  //The job result for the deleteFetched of the update
    public JobResult deleteFetchedHighestRemovalJobResult;  //The job result for the deleteFetched of the highest removal

    public MapUpdateTask(InstalledPackage installedPackage, MapUpdate mapUpdate){
        mInstalledPackage = installedPackage;
        mMapUpdate = mapUpdate;
    }

    /**
     * Sets the update JobResult
     * @param jobId     The jobId of the update
     * @param packageId Te packageId to update
     */
    public void setUpdateJob(long jobId, int packageId){
        updateJobResult = new JobResult(jobId, packageId);
    }

    /**
     * Sets the highestRemvoval JobResult
     * @param jobId     The jobId of the update
     * @param packageId Te packageId to update

     */
    public void setHighestRemovalJob(long jobId, int packageId){
        highestRemovalResult = new JobResult(jobId, packageId);
    }

    /**
     * Sets the deleteFetchedUpdate JobResult
     * @param jobId     The jobId of the update
     * @param packageId Te packageId to update
     */
    public void setDeleteFetchedUpdateJob(long jobId, int packageId){
        deleteFetchedUpdateJobResult = new JobResult(jobId, packageId);
    }

    /**
     * Sets the deleteFetchedHighestRemoval JobResult
     * @param jobId     The jobId of the update
     * @param packageId Te packageId to update
     */
    public void setDeleteFetchedHighestRemovalJob(long jobId, int packageId){
        deleteFetchedHighestRemovalJobResult = new JobResult(jobId, packageId);
    }

    /**
     * Sets the Removal JobResult
       * @param jobId     The jobId of the removal
     * @param packageId The packageId of the removal
     */
    public void setRemovalJob(long jobId, int packageId){
        removalJobResult = new JobResult(jobId, packageId);
    }

    /**
     * Sets the Trim JobResult
     * @param jobId     The jobId of the trim
     */
    public void setTrimJob(int jobId){
        // A trim job belongs to no package, so -1 is stored as its packageId.
        trimJobResult = new JobResult(jobId, -1);
    }

    /**
     * Checks if any of the jobs within the updateTask are still running
     * @return <code>true</code> if any of the jobs are still running
     */
    public boolean isInProgress(){
        // A job that was never set counts as not running. The task is in progress while at least
        // one set job has not finished.
        return ( (updateJobResult != null && !updateJobResult.isFinished())
                            || (highestRemovalResult != null && !highestRemovalResult.isFinished())
                            || (removalJobResult != null && !removalJobResult.isFinished())
                            || (deleteFetchedUpdateJobResult != null && !deleteFetchedUpdateJobResult.isFinished())
                            || (deleteFetchedHighestRemovalJobResult != null && !deleteFetchedHighestRemovalJobResult.isFinished())
                            || (trimJobResult != null && !trimJobResult.isFinished()));
    }

    /**
     * Tells if none of the jobs has been started yet
     * @return  <code>true</code> if no job of the task has been set
     */
    public boolean isNotStarted(){
        // True only while every job field is null. Nothing in this class clears a field, so once
        // any setter has run this stays false.
        return (updateJobResult == null
                && highestRemovalResult == null
                && removalJobResult == null
                && deleteFetchedUpdateJobResult == null
                && deleteFetchedHighestRemovalJobResult == null
                && trimJobResult == null);
    }

    /**
     * Checks if the update was marked for cancellling
     * @return <code>true</code> if any delete fetched job is set
     */
    public boolean isMarkedForCancellation(){
        // Cancellation is recorded only by starting a delete-fetched job, so this turns true as
        // soon as either delete-fetched result is set.
        return (deleteFetchedUpdateJobResult != null || deleteFetchedHighestRemovalJobResult != null);
    }

    public boolean containsJobHandle(long jobHandle) {
        // Matches the handle against every set job, including the trim and delete-fetched jobs, so
        // a callback for any job of this task is found.
        return ((updateJobResult != null && updateJobResult.getJobId() == jobHandle)
                || (highestRemovalResult != null && highestRemovalResult.getJobId() == jobHandle)
                || (removalJobResult != null && removalJobResult.getJobId() == jobHandle)
                || (deleteFetchedUpdateJobResult != null && deleteFetchedUpdateJobResult.getJobId() == jobHandle)
                || (deleteFetchedHighestRemovalJobResult != null && deleteFetchedHighestRemovalJobResult.getJobId() == jobHandle)
                || (trimJobResult != null && trimJobResult.getJobId() == jobHandle));
    }

    /**
     * Checks if all jobs within the updateTask have been finished
     * @return <code>true</code> if all of the jobs are finished
     */

    public boolean isFinished(){
       // Starts true, so a task with no jobs set counts as finished. Each later check runs only
       // while all earlier set jobs are finished.
       boolean finished = true;

        if(updateJobResult != null) finished = updateJobResult.isFinished();
        if(finished && highestRemovalResult != null) finished = highestRemovalResult.isFinished();
        if(finished && removalJobResult != null) finished = removalJobResult.isFinished();
        if(finished && deleteFetchedUpdateJobResult != null) finished = deleteFetchedUpdateJobResult.isFinished();
        if(finished && deleteFetchedHighestRemovalJobResult != null) finished = deleteFetchedHighestRemovalJobResult.isFinished();
        if(finished && trimJobResult != null) finished = trimJobResult.isFinished();

        return finished;
    }

    /**
     * Returns the errorcode
     * @return      The errorcode
     */
    public int getErrorCode(){
        // Only the update, highest removal and removal jobs are checked, in that order. The first
        // error other than EErrorNone wins, so an earlier job's error hides a later one, and
        // delete-fetched and trim errors are never returned.
        int errorCode;

        if(updateJobResult != null){
            errorCode = updateJobResult.getError();
            if(errorCode != MapUpdate.ErrorTypes.EErrorNone.getValue()) {
                return errorCode;
            }
        }

        if(highestRemovalResult != null){
            errorCode = highestRemovalResult.getError();
            if(errorCode != MapUpdate.ErrorTypes.EErrorNone.getValue()) {
                return errorCode;
            }
        }

        if(removalJobResult != null){
            errorCode = removalJobResult.getError();
            if(errorCode != MapUpdate.ErrorTypes.EErrorNone.getValue()) {
                return errorCode;
            }
        }

        return MapUpdate.ErrorTypes.EErrorNone.getValue();
    }

    /**
     * Start delete fetch of an update
     */
    public void startDeletionFetchedUpdate(){
        // Needs an update package on the installed package. Its fetched data is deleted under the
        // update's own id.
        int packageId =  mInstalledPackage.getUpdatePackage().getUpdateId();
        long jobId = mMapUpdate.deleteFetchedJob(packageId);
        setDeleteFetchedUpdateJob(jobId, packageId);
    }

    /**
     * Start delete fetch job of a highest removal
     */
    public void startDeletionFetchedHighestRemoval(){
        // Needs a removal package for the highest version. Its fetched data is deleted under that
        // package's id.
        int packageId = mInstalledPackage.getRemovalPackageForHighestVersion().getUpdateId();
        long jobId = mMapUpdate.deleteFetchedJob(packageId);
        setDeleteFetchedHighestRemovalJob(jobId, packageId);
    }

    /**
     * Starts a job to fetch the removal-package of the installed package.
     */
    public void fetchRemoval() {
        int packageId = mInstalledPackage.getRemovalPackage().getUpdateId();
        long jobId = mMapUpdate.fetchJob(packageId);
        setDeleteFetchedHighestRemovalJob(jobId, packageId);
    }

    /**
     * Checks if the supplied jobHandle is the update job
     * @param jobHandle      The jobHandle to check for
     * @return <code>true</code> if the jobHandle is the updateJob
     */
    public boolean isUpdateJob(long jobHandle){
        return updateJobResult != null && updateJobResult.getJobId() == jobHandle ;
    }

    /**
     * Cancel this update
     * @return true if cancel was successfully or the task was already marked for cancellation, otherwise false
     */
    public boolean cancel(){
        // If the task is already marked for cancellation, nothing new is started and true is
        // returned. Repeated calls therefore queue no duplicate delete-fetched jobs.
        boolean cancelled = true;

        if(!isMarkedForCancellation()) {
            cancelled = false;
            if (updateJobResult != null) {
                // A finished job can no longer be cancelled, so its fetched data is deleted
                // instead, which also marks the task for cancellation. Starting that deletion
                // leaves cancelled unchanged.
                if (updateJobResult.isFinished()) {
                    startDeletionFetchedUpdate();
                } else {
                    cancelled = mMapUpdate.cancelJob(updateJobResult.getJobId());
                }
            }
            if (highestRemovalResult != null) {
                if (highestRemovalResult.isFinished()) {
                    startDeletionFetchedHighestRemoval();
                } else {
                    // cancelJob is called first, so it runs even when an earlier cancel failed.
                    // The result is true only if every cancelJob call made here succeeded.
                    cancelled = mMapUpdate.cancelJob(highestRemovalResult.getJobId()) && cancelled;
                }
            }
        }

        return cancelled;
    }

}
