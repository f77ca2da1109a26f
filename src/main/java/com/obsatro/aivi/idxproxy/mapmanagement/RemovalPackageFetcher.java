package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IRemovalPackageFetcher;
import com.obsatro.commons.IdlingResourceListener;
import com.obsatro.commons.NetworkManager;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import java.util.LinkedList;
import java.util.List;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Implementation for fetching packages, this implementation will fetch a single package at a time.
 */

@Log(tag = "RemovalPackageFetcher")
public class RemovalPackageFetcher implements IRemovalPackageFetcher, NetworkManager.IConnectivityChangedListener {

    /**
     * After a failed fetch the same package is tried this many more times before it is dropped.
     * With 1 that makes two attempts in all.
     */
    private static final int REMOVAL_PACKAGE_MAX_RETRY_COUNT = 1;

    private final NetworkManager mNetworkManager; //The NetworkManager
    private final MapUpdate mMapUpdate; //The MapUpdateLibrary

    //Number of retries done for the current package after a failed fetch
    private int mRetryCounter = 0;

    /**
     * Follows network connectivity. While false, fetchNext starts nothing and a connectivity
     * change resumes it.
     */
    private volatile boolean mRunning = true; //Indicates if fetcher is running or stopped

    private static Optional<IdlingResourceListener> sMetaDataUpdatedIdlingResourceListener = Optional.absent(); //Listener for MetaData Updates

    /**
     * -1 means no active job and is also what fetch returns when it started nothing.
     */
    private int mCurrentJobId = -1; //The JobId if a job is active, -1 if not active
    private final RemovalPackageFetcherBroadcaster mRemovalPackageFetcherBroadcaster = new RemovalPackageFetcherBroadcaster(); //The broadcaster
    private final List<InstalledPackage> mInstalledPackagesQueue = new LinkedList<>(); //The list of packages to fetch


    /**
     * Creates a removalpackage fetcher, that fetches the removal packages for a package. This will fetch 1 package at a time.
     * @param context       The application context
     * @param mapUpdate     The map update library to use for fetching
     */
    public RemovalPackageFetcher(Context context, MapUpdate mapUpdate){
        mNetworkManager = new NetworkManager(context);
        // Starts stopped when there is no network. The queue then waits until a connectivity
        // change calls fetchNext.
        mRunning = mNetworkManager.isNetworkConnected();
        mMapUpdate = mapUpdate;
        mNetworkManager.register(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void cancel() {
        // The head of the queue is the package of the running job, so it is reported as cancelled
        // before the queue is emptied.
        if(mCurrentJobId != -1) {
            mMapUpdate.cancelJob(mCurrentJobId);
            mCurrentJobId = -1;
            InstalledPackage installedPackage = mInstalledPackagesQueue.get(0);
            if(installedPackage != null) {
                mRemovalPackageFetcherBroadcaster.onFetchCanceled(installedPackage);
            }
        }
        mInstalledPackagesQueue.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register(IRemovalPackageFetcherListener listener) {
        mRemovalPackageFetcherBroadcaster.register(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregister(IRemovalPackageFetcherListener listener) {
        mRemovalPackageFetcherBroadcaster.unregister(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void preparePackages(List<InstalledPackage> installedPackages) {
        // Replaces rather than appends: any running job and all queued packages are dropped first.
        // Nothing is fetched until fetchNext is called.
        cancel();
        for(InstalledPackage installedPackage : installedPackages){
            mInstalledPackagesQueue.add(installedPackage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void fetchNext() {
        // One job at a time. Nothing starts while a job is active, while offline, or when the
        // queue is empty.
        if(!mInstalledPackagesQueue.isEmpty() && mRunning && mCurrentJobId == -1){
            InstalledPackage installedPackage = mInstalledPackagesQueue.get(0);
            mCurrentJobId = fetch(installedPackage);
            // A package that needs no fetch (all regions, no removal package, or already fetched)
            // is dropped, and the next one is tried right away.
            if(mCurrentJobId == -1){
                mInstalledPackagesQueue.remove(0);
                fetchNext();
            }
            else {
                mRemovalPackageFetcherBroadcaster.onFetchStarted(installedPackage);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void jobFinished(int jobHandle, int state, int error) {

        // Only the active job is handled here; any other handle is ignored.
        if(mCurrentJobId != jobHandle){
            Logger.i("Job not found, jobFinished probably not intended for RemovalPackageFetcher");
            return;
        }

        // Cleared first so the fetchNext calls below are allowed to start a new job.
        mCurrentJobId = -1;

        InstalledPackage installedPackage = mInstalledPackagesQueue.get(0);
        // The package stays at the head of the queue until it succeeds or uses its last retry, so
        // a retry fetches the same package again.
        if(error == MapUpdate.ErrorTypes.EErrorNone.getValue()) {
            mRemovalPackageFetcherBroadcaster.onFetchFinished(installedPackage);
            mInstalledPackagesQueue.remove(0);
            mRetryCounter = 0;
            // The idling listener is decremented when a package leaves the queue after a fetch
            // attempt.
            if(sMetaDataUpdatedIdlingResourceListener.isPresent()) sMetaDataUpdatedIdlingResourceListener.get().decrement();
            fetchNext();
        }
        else if(error != MapUpdate.ErrorTypes.EErrorJobCancelled.ordinal()){
            mRemovalPackageFetcherBroadcaster.onFetchError(installedPackage);
            if(mRetryCounter < REMOVAL_PACKAGE_MAX_RETRY_COUNT) {
                fetchNext();
                mRetryCounter++;
            } else{
                mRetryCounter = 0;
                mInstalledPackagesQueue.remove(0);
                Logger.e("Unable to fetch removal package for " + installedPackage.getName());
                if(sMetaDataUpdatedIdlingResourceListener.isPresent()) sMetaDataUpdatedIdlingResourceListener.get().decrement();
                fetchNext();
            }
        }
        else{
            // A cancelled job leaves its package at the head of the queue and starts no further
            // fetch.
            mRemovalPackageFetcherBroadcaster.onFetchCanceled(installedPackage);
        }
    }

    /**
     * Fetches the removalpackage of the supplied installedPackage
     * @param installedPackage  The installedPackage to fetch the removalPackage for
     * @return                  The jobId of the started job, -1 if no job was started
     */
    private int fetch(final InstalledPackage installedPackage) {
        int jobId = -1;
        if(!installedPackage.isAllRegions()) {
            UpdatePackage removalPackage = installedPackage.getRemovalPackage();

            if(removalPackage != null && removalPackage.getState() != UpdatePackage.UpdatePackageState.kPackageStateFetched ) {
                // The library returns a long job id. It is narrowed to int to match mCurrentJobId
                // and the int jobHandle of jobFinished.
                jobId = (int) mMapUpdate.fetchJob(removalPackage.getUpdateId());
                if(sMetaDataUpdatedIdlingResourceListener.isPresent()) sMetaDataUpdatedIdlingResourceListener.get().increment();
            }
        }
        return jobId;
    }

    /**
     * Unregisters from the NetworkManager, releases it and removes all listeners
     */
    public synchronized void release() {
        mNetworkManager.unregister(this);
        mNetworkManager.release();
        mRemovalPackageFetcherBroadcaster.unregisterAll();
    }


    @Override
    public void onConnectivityChanged() {
        // Regaining the network resumes the queue. Losing it only blocks new jobs; a running job
        // is left alone.
        mRunning = mNetworkManager.isNetworkConnected();
        fetchNext();
    }

    /**
     * <p>
     *     Registers an IdlingResourceListener that will be used for Fetching RemovalPackageData
     *     <code>null</code> unregisters the previous listener
     * </p>
     * @param idlingResourceListener  the Listener
     */
    public static void registersRemovalPackageIdleResourceListener(@Nullable IdlingResourceListener idlingResourceListener){
        // Static, so it applies to every fetcher instance. Passing null makes it absent.
        sMetaDataUpdatedIdlingResourceListener = Optional.fromNullable(idlingResourceListener);
    }

}
