package com.obsatro.aivi.idxproxy.mapmanagement;

import com.google.common.base.Preconditions;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IRemovalPackageFetcher;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The broadcaster that the RemovalPackageFetcher uses to broadcast events to IRemovalPackageFetcherlisteners
 */

public class RemovalPackageFetcherBroadcaster implements  IRemovalPackageFetcher.IRemovalPackageFetcherListener {

    /**
     * Copy-on-write, so listeners may register or unregister while an event is being delivered,
     * even from inside a callback. Each loop iterates over a snapshot.
     */
    private final List<IRemovalPackageFetcher.IRemovalPackageFetcherListener> mListeners = new CopyOnWriteArrayList<>(); //List of listeners who listen to this broadcaster

    /**
     * Adds the supplied listener to the list
     * @param removalPackageFetcherListener The listener to add
     */
    public void register(IRemovalPackageFetcher.IRemovalPackageFetcherListener removalPackageFetcherListener){
        // A null listener is rejected with IllegalArgumentException, so the loops never call a
        // null listener.
        Preconditions.checkArgument((removalPackageFetcherListener != null) , "Listener may not be null");
        mListeners.add(removalPackageFetcherListener);
    }

    /**
     * Removes the supplied listener from the list
     * @param removalPackageFetcherListener The listener to remove
     */
    public void unregister(IRemovalPackageFetcher.IRemovalPackageFetcherListener removalPackageFetcherListener){
        Preconditions.checkArgument((removalPackageFetcherListener != null) , "Listener may not be null");
        // Removes one occurrence. A listener that was never registered is simply not found.
        mListeners.remove(removalPackageFetcherListener);
    }

    /**
     * Removes all registered listeners
     */
    public void unregisterAll(){
        mListeners.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchStarted(InstalledPackage installedPackage) {
        // Listeners are called in registration order on the caller's thread. A listener registered
        // twice is called twice, and an exception stops delivery to the rest.
        for(IRemovalPackageFetcher.IRemovalPackageFetcherListener listener : mListeners){
            listener.onFetchStarted(installedPackage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchCanceled(InstalledPackage installedPackage) {
        for(IRemovalPackageFetcher.IRemovalPackageFetcherListener listener : mListeners){
            listener.onFetchCanceled(installedPackage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchError(InstalledPackage installedPackage) {
        for(IRemovalPackageFetcher.IRemovalPackageFetcherListener listener : mListeners){
            listener.onFetchError(installedPackage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchFinished(InstalledPackage installedPackage) {
        for(IRemovalPackageFetcher.IRemovalPackageFetcherListener listener : mListeners){
            listener.onFetchFinished(installedPackage);
        }
    }
}
