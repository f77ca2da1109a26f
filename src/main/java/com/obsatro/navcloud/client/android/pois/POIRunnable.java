/*
 * Base for tasks that download or delete one POI file, holding the handler, event bus, POIFile and
 * a finished flag. Subclasses call markActionAsFinished only after their work has succeeded, and
 * cleanUp reads the flag to decide whether a download's folder stays. Two tasks may be merged when
 * their file names are equal. Retrying a current item builds a fresh task through reset.
 */
package com.obsatro.navcloud.client.android.pois;

import com.google.common.base.Objects;
import com.google.common.io.Files;
import com.obsatro.navcloud.client.android.FileSynchronizationHandler;
import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.domain.POIFile;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base task for downloading or deleting a single POI file.
 */
@ParametersAreNonnullByDefault
public abstract class POIRunnable implements RunnableTask<POIRunnable> {

    private static final Logger LOGGER = LoggerFactory.getLogger(POIRunnable.class);

    /**
     * Atomic because it is set on the task thread and may be read by cleanUp called from cancel on
     * another thread.
     */
    private final AtomicBoolean isActionFinished = new AtomicBoolean(false);

    protected final FileSynchronizationHandler fileSynchronizationHandler;
    protected final EventBus eventBus;
    protected final POIFile poiFile;

    public POIRunnable(final FileSynchronizationHandler handler, final EventBus bus,
                       final POIFile poiFile) {
        this.fileSynchronizationHandler = handler;
        this.eventBus = bus;
        this.poiFile = poiFile;
    }

    public POIFile getPOIFile() {
        return poiFile;
    }

    @Override
    public boolean canBeMerged(@Nullable final RunnableTask task) {
        if (!(task instanceof POIRunnable)) {
            return false;
        }

        final POIRunnable taskToMaybeMergeWith = (POIRunnable) task;
        // Compares only the file names, null-safe, so a download and a delete for the same name
        // count as mergeable.
        return Objects.equal(poiFile.getName(), taskToMaybeMergeWith.poiFile.getName());
    }

    /**
     * Clean up after a not fully executed download task (not necessary for deletion). This method deletes the temporary
     * file and the appropriate folder in the download directory if poiFile were not fully successful.
     */
    public void cleanUp() {
        // Only downloads leave a temporary file or a partial folder behind; for deletes this does
        // nothing.
        if (getActionType() == ActionType.DOWNLOAD) {
            final File tempFile = new File(fileSynchronizationHandler.getTemporaryDirectory(), poiFile.getName());

            // The containment checks run before any delete, so a name resolving outside the
            // temporary or download directory removes nothing.
            if (!isWithin(fileSynchronizationHandler.getTemporaryDirectory(), tempFile)) {
                LOGGER.warn("POI file name does not denote a file inside the temporary directory");
                return;
            }

            if (tempFile.exists() && !tempFile.delete()) {
                LOGGER.warn("Couldn't remove temporary file");
            }

            // A finished download keeps its moved file and folder; only the leftover temporary
            // file is removed.
            if (!isActionFinished.get()) {
                // This task was not successful. Thus remove all files in the POI directory and also delete it.
                final File poiDirectory =
                        new File(fileSynchronizationHandler.getDownloadDirectory(), Files
                                .getNameWithoutExtension(tempFile.getName()));

                if (!isWithin(fileSynchronizationHandler.getDownloadDirectory(), poiDirectory)) {
                    LOGGER.warn("POI file name does not denote a folder inside the download directory");
                    return;
                }

                // listFiles is null when the folder does not exist; only direct children are
                // deleted, so a nested folder makes the directory delete fail, which is only
                // logged.
                final File[] files = poiDirectory.listFiles();
                if (files != null) {
                    for (final File file : files) {
                        if (!file.delete()) {
                            LOGGER.warn("Couldn't remove invalid file");
                        }
                    }
                }

                if (poiDirectory.exists() && !poiDirectory.delete()) {
                    LOGGER.warn("Couldn't remove POI directory");
                }
            }
        }
    }

    public boolean isActionFinished() {
        return isActionFinished.get();
    }

    private static boolean isWithin(final File baseDirectory, final File file) {
        try {
            final String basePath = baseDirectory.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException exception) {
            return false;
        }
    }

    protected void markActionAsFinished() {
        isActionFinished.set(true);
    }
    
    @Nullable
    @Override
    public POIRunnable recreateWithoutCurrentItem() {
        return null;
    }
    
    @Nullable
    @Override
    public POIRunnable recreateForCurrentItem() {
        // reset yields a new task with a cleared finished flag for the same POI file.
        return reset();
    }
}
