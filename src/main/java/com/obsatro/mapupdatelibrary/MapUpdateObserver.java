package com.obsatro.mapupdatelibrary;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

/**
 * MapUpdateObserver is the interface definition for a callback to be invoked when the MapUpdate service
 * returns update request results
 */
public interface MapUpdateObserver {

    /**
     * Callback when the update catalog has become available.
     *
     * @param aCatalogType see list  {@link MapUpdate.UpdateCatalogTypes} of different catalogs
     * @param aRequestId the request reference number the original caller provided in his request
     * @param aUpdatePackage the list of the updates found (list may be empty in case of error)
     * @param aNumUpdatePackages number valid of UpdateEntry structs in the list returned by the operation
     */
    void updateCatalog(int aCatalogType, int aRequestId, UpdatePackage[] aUpdatePackage,
                             int aNumUpdatePackages);

    /**
     * Callback when the NDS USC API version has changed.
     *
     * @param aMajor the major version number of the NDS USC API in use
     * @param aMinor the minor version number of the NDS USC API in use
     */
    void ndsucApiVersionChanged(int aMajor, int aMinor);

    /**
     * Callback invoked the free map space on disk has changed (called at launch and when value has changed.)
     *
     * @param aSpace the new free space value in bytes
     */
    void freeMapSpaceChanged(long aSpace);

    /**
     * Callback invoked the used map space on disk has changed (called at launch and when value has changed.)
     *
     * @param aSpace the new used space value in bytes
     */
    void usedMapSpaceChanged(long aSpace);

    /**
     * Callback invoked the temporary map space on disk has changed (called at launch and when value has changed.)
     *
     * @param aTempSpace the new temporary (or obsolete) space occupied per .npa files
     */
    void tempMapSpaceChanged(long aTempSpace);

    /**
     * Callback invoked when a job has been added to the fetch queue
     *
     * @param aJobId          ID of the added Create fetch job
     * @param aNumOfNewJobs   Number of new fetch jobs waiting to be started
     */
    void jobAdded(int aJobId, int aNumOfNewJobs);


    /**
     * Callback invoked by MapUpdate when it wants to signal the running job's progress.
     * Unit of progress is percentage (0 .. 100)
     *
     * @param aJobId    the jobId as requested with fetchJob op.
     * @param aProgress 0-100%
     */
    void jobProgress(int aJobId, int aProgress);

    /**
     * Callback invoked by MapUpdate to notify that the job is started
     *
     * @param aJobId the ID of the actual job ID being launched
     */
    void jobStarted(int aJobId);

    /**
     * Callback invoked by MapUpdate to send the jobId and results as soon the job finishes.
     *
     * @param aJobId           the ID of the job which has been finished
     * @param aPreviousJobId   the previous job ID to the one that has been just finished. Basically it is the MapUpdate-defined queue's previous element.
     * @param numOfOngoingJobs the number of running jobs
     */
    void jobFinished(int aJobId, int aPreviousJobId, int numOfOngoingJobs);

    /**
     * Callback provided by MapUpdate to send the map Version to clients as soon it is changed. see jobfinished
     *
     * @param aMapVersion the actual version of all installed maps on the platform in text format
     */
    void versionChanged(String aMapVersion);

    /**
     * Callback provided by MapUpdate to send the map unique ID to clients as soon it is changed.
     *
     * @param aMapUniqueID the new unique ID
     */
    void uniqueIdChanged(String aMapUniqueID);


    /**
     * Callback which provides the list of installed packages
     * @param aRequestId the application provided request id which creates this response
     * @param aInstalledPackage the InstalledPackage array
     * @param aNumOfInstalledPackage the size of the InstalledPackage array
     */
    void fetchInstalledProductsRegions(int aRequestId, InstalledPackage[] aInstalledPackage, int aNumOfInstalledPackage);


   /**
    * Callback which notifies the client about a scheduled task that failed
    *
    * @param aInstalledPackage the package which created the task failure
    * @param aTaskType the type of the task which failed due to error type reported here
    * @param aError error code to be handled by the client. In detail the classifications these are:
    * - Non fatal without retry: A non-fatal error is something that cannot be solved without changing parameters. i.e. Unknown product, Product not installed on platform.
    * - Fatal without retry: This is happening because of faulty implementation of caller code. i.e. DiskAccessError, SystemError, Assertion (unexpected)
    * - Fatal with retry: This is something hopefully solvable by resuming or retrying. This may be something ‘bad’ happening in your environment i.e. connectionLost, http statuscode 3xx.
    * - Fatal with retry and next steps defined: These are errors for which the resolution may need customer intervention i.e. access denied, http 401, 403, 407. In these cases
    * the application SHALL show a yes/no popup explaining the problem. A ‘yes’ SHALL result in trying again. A ‘no’ SHALL result in discarding the queue. If multiple requests have to be tried, a “try/retry all” button and a “ignore all” button MAY be provided
    */
    void onScheduledTaskFailed(InstalledPackage aInstalledPackage, int aTaskType, int aError);

    /**
     * Callback notifying the client about the result of the task(s)
     * @param aInstalledPackage the package the task was performed for
     * @param aResults array with results. Check {@link InstalledPackage.MapRequestResultTypes} for all possible values.
     * @param aTaskType the type of the actual task which has been scheduled/cancelled/performed
     */
    void onScheduledTaskFinished(InstalledPackage aInstalledPackage, int[] aResults, int aTaskType);

    /**
     * Callback notifying the client about the progress of task(s)
     * @param aInstalledPackage the package the task is running for
     * @param aPercentage 0-100%
     */
    void onTaskProgress(InstalledPackage aInstalledPackage, int aPercentage);
}
