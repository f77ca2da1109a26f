/*
 * Downloads one POI file over HTTP into a temporary file, then moves it into a folder named after
 * the file inside the download directory. run first checks for cancellation and for a present copy
 * with the expected hash, all while holding interruptLock. If no such copy exists, it removes any
 * stale copy through an embedded POIDeleter, asks the session for a download URL and opens the
 * connection. cancel takes the same lock to set the fail flag and disconnect, so it acts either
 * before the connection exists or on it. On success the task is marked finished, the handler is
 * told of the new file and POIDownloaded is posted; on failure cleanUp removes partial data and
 * the error is rethrown.
 */
package com.obsatro.navcloud.client.android.pois;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.android.FileSynchronizationHandler;
import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.domain.POIFile;
import com.obsatro.navcloud.client.http.HttpClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class POIDownloader extends POIRunnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(POIDownloader.class);

    /**
     * Buffer size used while downloading.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Shared by run and cancel, so that the cancellation check and opening the connection cannot
     * interleave with cancel setting the flag and disconnecting.
     */
    private final Object interruptLock = new Object();

    private final AuthenticatedSession session;
    private final POIDeleter poiDeleter;

    /**
     * Written by cancel and read by isCancelled on the running thread outside the lock, hence
     * volatile.
     */
    private volatile boolean shouldFail = false;

    // guarded by interruptLock:
    private HttpURLConnection connection;

    public POIDownloader(final FileSynchronizationHandler handler, final EventBus bus, final POIFile poiFile,
                         final AuthenticatedSession session) {
        super(handler, bus, poiFile);

        this.session = session;
        // Built for the same POI file, so delete removes the folder derived from this file's name
        // before a new copy is fetched.
        this.poiDeleter = new POIDeleter(handler, bus, poiFile);
    }

    @Override
    public final RunnableTask.ActionType getActionType() {
        return RunnableTask.ActionType.DOWNLOAD;
    }

    @Override
    public void run() throws InterruptedException {
        Map<String, URL> urls = null;
        try {
            final String relativePath;
            synchronized (interruptLock) {
                if (isCancelled()) {
                    throw new InterruptedException("The download should not proceed because of cancellation");
                }

                // The file name without extension, e.g. "cafes.poi" gives "cafes", serves as the
                // folder under the download directory and as the key passed to the handler and the
                // event.
                relativePath = Files.getNameWithoutExtension(poiFile.getName());
                final boolean isPresent = fileSynchronizationHandler
                        .isHashedFilePresent(relativePath, poiFile.getName(), poiFile.getHash());
                if (!isPresent) {
                    // When an older copy exists, delete blocks until the delete permission
                    // callback has run, and this happens while interruptLock is held.
                    delete();
                    urls = session.getPOIDownloadUrls(Sets.newHashSet(poiFile));
                    // A connection is opened only for exactly one returned URL, looked up by the
                    // file's id; with zero or several entries the download step below is skipped
                    // and the task returns without being marked finished.
                    if (urls.size() == 1) {
                        connection = (HttpURLConnection) urls.get(poiFile.getId()).openConnection();
                        connection.setReadTimeout(HttpClient.DEFAULT_READ_TIMEOUT_MILLIS);
                        connection.setConnectTimeout(HttpClient.DEFAULT_CONNECT_TIMEOUT_MILLIS);
                        connection.setRequestMethod("GET");
                        connection.connect();
                    }
                }
            }

            /*
             * Note that urls is only null when the POI file is already present.
             */
            if (urls != null && urls.size() == 1) {
                // markActionAsFinished comes only after the file has been moved, so if
                // notifyNewFile or posting fails, cleanUp still removes the temporary file but
                // keeps the finished POI folder.
                downloadFile(connection);
                markActionAsFinished();
                fileSynchronizationHandler.notifyNewFile(relativePath);
                eventBus.post(new POIDownloaded(relativePath));
            }
        } catch (final Exception exception) {
            LOGGER.warn("Download of POI File failed, caused by {}", exception.getClass().getName());
            // Because the action is not finished at this point, cleanUp deletes both the temporary
            // file and the POI folder before the exception leaves run.
            cleanUp();

            /*
             * A cancelled download is reported as an interruption; any other failure as a runtime exception.
             */
            if (isCancelled()) {
                // initCause keeps the original failure attached to the interruption.
                final InterruptedException interrupted = new InterruptedException();
                interrupted.initCause(exception);
                throw interrupted;
            } else {
                throw new RuntimeException(exception);
            }
        }
    }

    @Override
    public void cancel() {
        synchronized (interruptLock) {
            LOGGER.debug("Cancelling POIDownload");
            shouldFail = true;

            // connection is still null if cancel arrives before run opened it; run then sees
            // shouldFail under the lock and throws instead of connecting.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Called outside the lock, so the temporary file and unfinished folder are removed even
        // while run may still be reading.
        cleanUp();
    }

    @Override
    public POIDownloader reset() {
        // A new instance has a cleared finished flag, no connection, no fail flag and a fresh
        // deleter.
        return new POIDownloader(fileSynchronizationHandler, eventBus, poiFile, session);
    }

    protected boolean delete() {
        return poiDeleter.delete();
    }

    @VisibleForTesting
    POIDeleter getPOIDeleter() {
        return poiDeleter;
    }

    private void downloadFile(final HttpURLConnection connection) throws IOException {
        // A failure here is only logged; opening the output stream or moving the file then fails
        // with an IOException.
        if (!fileSynchronizationHandler.createDirectoriesIfAbsent()) {
            LOGGER.warn("The download directories specified in the FileSynchronizationHandler couldn't be recreated");
        }

        final Closer closer = Closer.create();
        final File tempFile = new File(fileSynchronizationHandler.getTemporaryDirectory(), poiFile.getName());
        // Rejects names that would resolve outside the temporary directory, such as ones
        // containing "..", before anything is written.
        if (!isWithin(fileSynchronizationHandler.getTemporaryDirectory(), tempFile)) {
            connection.disconnect();
            throw new IOException("POI file name does not denote a file inside the temporary directory");
        }
        // Registering both streams with the closer lets the finally block close them together; an
        // exception from closing propagates.
        final FileOutputStream fileOutputStream = closer.register(new FileOutputStream(tempFile));

        try {
            final InputStream inputStream = closer.register(connection.getInputStream());
            int bufferLength = 0;
            final byte[] buffer = new byte[BUFFER_SIZE];

            //read this file
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }
        } finally {
            connection.disconnect();
            closer.close();
        }

        // If everything went fine, move the downloaded file to its final destination.
        moveFile(tempFile);
    }

    private void moveFile(final File tempFile) throws IOException {
        // Destination is the download directory, then the name without extension, then the full
        // name, e.g. download/cafes/cafes.poi.
        final File destinationFolder =
                new File(fileSynchronizationHandler.getDownloadDirectory(), Files.getNameWithoutExtension(tempFile
                        .getName()));
        final File destination = new File(destinationFolder, tempFile.getName());

        if (!isWithin(fileSynchronizationHandler.getDownloadDirectory(), destinationFolder)
                || !isWithin(destinationFolder, destination)) {
            throw new IOException("POI file name does not denote a file inside the download directory");
        }

        // mkdir also returns false when the folder already exists, so this is only logged;
        // Files.move throws if the folder is really missing.
        if (!destinationFolder.mkdir()) {
            LOGGER.warn("Couldn't create directory");
        }
        Files.move(tempFile, destination);

        // Making the folder readable and executable for all users allows other processes to list
        // and enter it; with the short-circuit OR, setExecutable is skipped when setReadable
        // fails.
        if (!destinationFolder.setReadable(true, false) || !destinationFolder.setExecutable(true, false)) {
            LOGGER.debug("Couldn't set the correct file permissions for the POI directory: {}; Could be because" +
                    " they were already set", destinationFolder);
        }
        if (!destination.setReadable(true, false)) {
            LOGGER.debug("Couldn't set the correct file permissions for the POI file: {}; Could be because" +
                    " they were already set", destination);
        }
    }

    private boolean isCancelled() {
        // Checks the interrupt status without clearing it, so an interrupted worker thread counts
        // as cancelled.
        return shouldFail || Thread.currentThread().isInterrupted();
    }

    /**
     * Canonical paths resolve ".." and symbolic links; appending the separator stops a base of
     * /data/pois from matching /data/pois2, and the base itself never counts as inside; an
     * IOException counts as outside.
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
