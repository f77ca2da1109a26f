/*
 * Keeps POI files on the device in step with the feed. Each POIs change adds one delete task for
 * entries marked removed, or one download task for the others, to the end of the shared pending
 * deque. The looper from createLooper drains that deque according to the current POISyncState. The
 * constructor sets the initial state before registering the sticky connection listener. close
 * switches to NO_SYNC, unregisters the listener and stops the executor, and cleanupTemporaryData
 * also empties the download directory. Routes, favorites, tracks and feed cancellation are
 * ignored.
 */
package com.obsatro.navcloud.client.android.pois;

import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.FeedListener;
import com.obsatro.navcloud.client.POIs;
import com.obsatro.navcloud.client.Tracks;
import com.obsatro.navcloud.client.android.AbstractSyncManager;
import com.obsatro.navcloud.client.android.FileSynchronizationHandler;
import com.obsatro.navcloud.client.android.TaskDeque;
import com.obsatro.navcloud.client.domain.POIFile;

import de.greenrobot.event.EventBus;

import java.io.File;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class POIManager extends AbstractSyncManager<POIRunnable, POISyncState, POILooper> implements FeedListener {

    private final FileSynchronizationHandler fileSynchronizationHandler;

    /**
     * Initializes a new POIManager.
     *
     * @param fileSynchronizationHandler used to check the current situation in the Android file system.
     * @param eventBus                   to subscribe to events.
     * @param initialState               the state which should be adhered to when the manager starts.
     */
    public POIManager(final FileSynchronizationHandler fileSynchronizationHandler,
            final EventBus eventBus, final POISyncState initialState) {
        super(eventBus);

        this.fileSynchronizationHandler = fileSynchronizationHandler;
        setSynchronizationState(initialState);

        synchronized (this.eventBus) {
            // registerSticky delivers any stored sticky event when registering, which happens only
            // after the initial state has been set.
            this.eventBus.registerSticky(eventBusConnectionStatusListener);
        }
    }

    /**
     * Deletes depth-first because a directory can only be removed when empty; with deleteRoot
     * false the top directory stays, e.g. download/cafes/cafes.poi loses the file and cafes but
     * keeps download. Failures are only logged.
     */
    private static void deleteRecursive(final File fileOrDirectory, final boolean deleteRoot) {
        if (fileOrDirectory.isDirectory()) {
            for (final File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child, true);
            }
        }

        if (deleteRoot && !fileOrDirectory.delete()) {
            LOGGER.debug("Deleting fileOrDirectory {} failed", fileOrDirectory);
        }
    }

    @Override
    public void onPOIsChanged(final AuthenticatedSession session, final POIs newPOIs) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} changed: {}", newPOIs.getClass(), newPOIs);
        }
        final FileSynchronizationHandler handler = fileSynchronizationHandler;

        // Tasks are appended in the feed's element order, with the session handed only to
        // downloads, which need it to fetch URLs.
        for (final POIFile poiFile : newPOIs.getElements()) {
            // Check if this POI file should be deleted or not.
            if (poiFile.isRemoved()) {
                pendingTasksDeque.addToEnd(new POIDeleter(handler, eventBus, poiFile));
            } else {
                pendingTasksDeque.addToEnd(new POIDownloader(handler, eventBus, poiFile, session));
            }
        }
    }

    @Override
    public void close() {
        // In NO_SYNC the looper's nextIteration returns no task, so no further tasks are taken.
        setSynchronizationState(POISyncState.NO_SYNC);
        eventBus.unregister(eventBusConnectionStatusListener);
        // shutdownNow interrupts the worker, which a running POIDownloader detects through its
        // interrupt check.
        singleThreadedExecutor.shutdownNow();
    }

    @Override
    public void cleanupTemporaryData() {
        super.cleanupTemporaryData();
        // false keeps the download directory itself and removes only its contents.
        deleteRecursive(fileSynchronizationHandler.getDownloadDirectory(), false);
    }

    @Override
    protected POILooper createLooper(final POISyncState state, final TaskDeque<POIRunnable> retryPOIs) {
        // The looper shares pendingTasksDeque, which onPOIsChanged fills.
        return new POILooper(state, pendingTasksDeque, retryPOIs);
    }

    @Override
    public void onActiveRouteChanged(final AuthenticatedSession session, final ActiveRoute newActiveRoute) {
        // no-op
    }

    @Override
    public void onFavoritesChanged(final AuthenticatedSession session, final Favorites newFavorites) {
        // no-op
    }

    @Override
    public void onTracksChanged(final AuthenticatedSession session, final Tracks newTracks) {
        // no-op
    }

    @Override
    public void onFeedCancelled(final AuthenticatedSession session) {
        // do nothing
    }
}
