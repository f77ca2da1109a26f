/*
 * Declares a fetcher that takes a package list through preparePackages and is driven by fetchNext
 * and by jobFinished results, which carry a handle, a state and an error code; it can also be
 * cancelled. Registered listeners get start, finish, cancel and error callbacks, each naming the
 * selected package.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.interfaces;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.List;

/**
 *  Interface to be implemented by the RemovalPackageFetcher
 */
public interface IRemovalPackageFetcher {
    interface IRemovalPackageFetcherListener {
        void onFetchStarted(InstalledPackage selectedPackage);
        void onFetchFinished(InstalledPackage selectedPackage);
        void onFetchCanceled(InstalledPackage selectedPackage);
        void onFetchError(InstalledPackage selectedPackage);
    }

    void register(IRemovalPackageFetcherListener listener);
    void unregister(IRemovalPackageFetcherListener listener);
    void fetchNext();
    void jobFinished(int jobHandle, int state, int error);
    void preparePackages(List<InstalledPackage> packages);
    void cancel();
}
