package com.obsatro.navcloud.client.android;

import java.io.File;

/**
 * Supplied by the application to store the POI files that NavCloud synchronizes: where they go, whether they are
 * there, and whether one may be deleted.
 */
public interface FileSynchronizationHandler {

    /**
     * Told when the application allows deleting a POI file.
     */
    interface PermissionNotifier {
        /**
         * @param path absolute path of the directory of the POI file that may be deleted.
         */
        void onDeletePermissionGranted(String path);
    }

    /**
     * @return the directory holding one directory per downloaded POI file.
     */
    File getDownloadDirectory();

    /**
     * @return the directory where downloads are written before they are complete.
     */
    File getTemporaryDirectory();

    /**
     * @return whether both directories exist (after creating them if needed).
     */
    boolean createDirectoriesIfAbsent();

    /**
     * @param path the POI file's directory, relative to the download directory.
     * @param name the POI file's name.
     */
    boolean isFilePresent(String path, String name);

    /**
     * @param hash the hash NavCloud holds for the file.
     * @return whether the file is present with that content.
     */
    boolean isHashedFilePresent(String path, String name, String hash);

    /**
     * Asks the application whether a POI file may be deleted; the answer goes to the notifier.
     *
     * @param path the POI file's directory, relative to the download directory.
     */
    void requestDeletePermission(PermissionNotifier notifier, String path);

    /**
     * Tells the application that a POI file has been downloaded.
     *
     * @param path the POI file's directory, relative to the download directory.
     */
    void notifyNewFile(String path);
}
