package com.obsatro.navcloud.client.android.pois;

import com.google.common.io.Files;
import com.obsatro.navcloud.client.android.FileSynchronizationHandler;
import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.domain.POIFile;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the download folder of one POI file. The removal happens in the permission callback, and
 * delete() blocks until that callback has run.
 */
@ParametersAreNonnullByDefault
class POIDeleter extends POIRunnable implements FileSynchronizationHandler.PermissionNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(POIDeleter.class);

    /*
     * Used for making POIDeleter wait for the delete permission callback before finishing its operation.
     */
    private final CountDownLatch callBackLatch;

    public POIDeleter(final FileSynchronizationHandler handler, final EventBus bus,
            final POIFile poiFile) {
        super(handler, bus, poiFile);
        callBackLatch = new CountDownLatch(1);
    }

    @Override
    public final RunnableTask.ActionType getActionType() {
        return RunnableTask.ActionType.DELETE;
    }

    boolean delete() {
        // The folder is named after the POI file without its extension, e.g. "alps.poi" gives the
        // folder "alps".
        final String filePath = com.google.common.io.Files.getNameWithoutExtension(poiFile.getName());
        // A name that resolves outside the download directory, e.g. through "..", is treated as
        // done without deleting anything.
        if (!isWithin(fileSynchronizationHandler.getDownloadDirectory(),
                new File(fileSynchronizationHandler.getDownloadDirectory(), filePath))) {
            LOGGER.warn("POI file name does not denote a folder inside the download directory");
            // Returning true lets run() mark the action finished even though nothing was deleted.
            return true;
        }
        try {
            if (fileSynchronizationHandler.isFilePresent(filePath, poiFile.getName())) {
                /*
                 * A downloaded POI file is identified by both its relative path and its name. Therefore, both have to be
                 * passed down to be able to successfully check and delete a file. Otherwise, potentially a different
                 * file with the same name could be found but at a different relative path and deleted unintentionally.
                 */
                fileSynchronizationHandler.requestDeletePermission(this, filePath);
                // Waits until onDeletePermissionGranted counts down. If the permission never
                // arrives, this thread waits until it is interrupted.
                callBackLatch.await();
            }
            return true;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller. Returning false keeps the action
            // unfinished.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void run() throws InterruptedException {
        if (delete()) {
            markActionAsFinished();
        }
    }

    @Override
    public void cancel() {
        LOGGER.warn("POI Delete operation is non-cancellable.");
    }

    @Override
    public void onDeletePermissionGranted(final String path) {
        final File fileByPath = new File(path);
        if (fileByPath.exists()) {
            // first remove files in the POI directory
            final File[] files = fileByPath.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if (!file.delete()) {
                        LOGGER.warn("Couldn't delete a file in the POI folder; probably a permission issue");
                    }
                }
            }
            // then remove directory, because a directory can only be deleted when its empty
            if (!fileByPath.delete()) {
                LOGGER.warn("Deleting of POI folder failed; probably a permission issue or is not empty");
            }
        }

        // Posted even when the folder was absent or could not be deleted.
        eventBus.post(new POIDeleted(Files.getNameWithoutExtension(poiFile.getName())));
        // Releases the thread waiting in delete(), only after the event has been posted.
        callBackLatch.countDown();
    }

    @Override
    public POIDeleter reset() {
        // A latch can be counted down only once, so a retry needs a fresh instance.
        return new POIDeleter(fileSynchronizationHandler, eventBus, poiFile);
    }

    /**
     * The appended separator keeps a sibling such as "/data/poi2" from matching the base
     * "/data/poi". The base itself and paths that fail to canonicalize count as outside.
     */
    private static boolean isWithin(final File baseDirectory, final File file) {
        try {
            final String basePath = baseDirectory.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException exception) {
            return false;
        }
    }
}
