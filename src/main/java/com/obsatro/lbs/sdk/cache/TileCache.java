/*
 * Stores tile bytes as files under a root folder, one subfolder per zoom directory name, and
 * returns them as streams while they are younger than a given age. Writes go to a per-thread
 * temporary file that is then renamed into place, so a reader finds a whole tile or none. After
 * close, reads return null and writes are ignored.
 */
package com.obsatro.lbs.sdk.cache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tiles kept on disk: one folder per zoom level, one file per tile.
 */
public class TileCache {

    private static final String TAG = "TileCache";

    private final File mDir;
    private volatile boolean mClosed;

    public TileCache(final File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        mDir = dir;
    }

    /**
     * @return the stored tile, or null when it is not stored or older than maxAgeMs (it is then dropped)
     */
    public InputStream getTile(final String zoomDir, final String key, final long maxAgeMs) {
        if (mClosed) {
            return null;
        }
        final File tile = new File(new File(mDir, zoomDir), key);
        if (!tile.isFile()) {
            return null;
        }
        // Age counts from the file's modification time; e.g. maxAgeMs 86400000 drops tiles older
        // than a day.
        if (System.currentTimeMillis() - tile.lastModified() > maxAgeMs) {
            tile.delete();
            return null;
        }
        try {
            return new FileInputStream(tile);
        } catch (IOException e) {
            return null;
        }
    }

    public void insertTile(final String zoomDir, final String key, final byte[] data) {
        if (mClosed) {
            return;
        }
        final File dir = new File(mDir, zoomDir);
        dir.mkdirs();
        // The thread id in the temporary name keeps two threads writing the same tile from sharing
        // one file.
        final File part = new File(dir, key + ".part" + Thread.currentThread().getId());
        try {
            final FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // If the rename fails the temporary file is deleted and the tile simply stays
            // uncached.
            if (!part.renameTo(new File(dir, key))) {
                part.delete();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot store tile " + key, e);
            part.delete();
        }
    }

    public void close() {
        mClosed = true;
    }
}
