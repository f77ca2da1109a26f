/*
 * Keeps a list of map update listeners and passes each broadcast call on to every registered
 * listener, in the order they registered. register and unregister change the shared
 * CopyOnWriteArrayList, while each broadcast loop walks a snapshot of it. A listener added or
 * removed during a broadcast therefore does not change that pass.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IMapUpdateBroadcast;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IMapUpdateListener;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IMapUpdateManager;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A utility class to store and broadcast calls to {@link IMapUpdateListener} listeners.<br>
 * <br>
 * The actual implementation always uses a concurrent collection implementation for thread-safety.
 */
public abstract class MapUpdateBroadcaster implements IMapUpdateManager, IMapUpdateBroadcast {

	/** the actual collection of IMapUpdateListener listeners */
	private final List<IMapUpdateListener> mListeners = new CopyOnWriteArrayList<>();

	@Override
	public void register(final IMapUpdateListener listener) {
		// Duplicates are allowed, so a listener registered twice gets every callback twice.
		mListeners.add(listener);
	}

	@Override
	public void unregister(final IMapUpdateListener listener) {
		// Removes only the first matching entry, so one unregister undoes one register.
		mListeners.remove(listener);
	}

	@Override
	public void broadcastInstalledPackages(final List<InstalledPackage> installedPackages) {
		// If a listener throws, the exception leaves this loop and the listeners after it are
		// skipped for this broadcast.
		for(final IMapUpdateListener listener : mListeners) {
			// Every listener receives the same list reference, so a change one listener makes to
			// it is seen by the listeners after it.
			listener.onInstalledPackagesReceived(installedPackages);
		}
	}

	@Override
	public void broadcastProgress(
			final InstalledPackage installedPackage,
			final int downloadPercentage) {
		for (final IMapUpdateListener listener : mListeners) {
			listener.onProgress(installedPackage, downloadPercentage);
		}
	}

	/**
	 * Invoke onMapMetaDataChangeReceived().
	 */
	@Override
	public void broadcastMapMetaDataChange() {
		for (final IMapUpdateListener listener : mListeners) {
			listener.onMapMetaDataChangeReceived();
		}
	}

	@Override
	public void broadcastFreeMapSpaceChanged(final long freeMapSpace) {
		for (final IMapUpdateListener listener : mListeners) {
			listener.onFreeMapSpaceChanged(freeMapSpace);
		}
	}

	@Override
	public void broadcastUsedMapSpaceChanged(final long usedMapSpace) {
		for (final IMapUpdateListener listener : mListeners) {
			listener.onUsedMapSpaceChanged(usedMapSpace);
		}
	}

	@Override
	public void broadcastTempMapSpaceChanged(final long tempMapSpace) {
		for (final IMapUpdateListener listener : mListeners) {
			listener.onTempMapSpaceChanged(tempMapSpace);
		}
	}

	@Override
	public void broadcastNetworkErrorDuringDownload() {
		for (final IMapUpdateListener listener : mListeners) {
			listener.onNetworkErrorDuringDownload();
		}
	}
}
