// Stand-in for com.anupcowkur.reservoir.Reservoir (the "Reservoir" disk cache library): init makes the cache's
// directory on disk, in the app's cache directory, with its size limit. The app calls only init (MyDriveApplication).
package com.anupcowkur.reservoir;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class Reservoir {

    private static File sDir;
    private static long sMaxSize;

    private Reservoir() {
    }

    public static synchronized void init(Context context, long maxSize) throws IOException {
        File dir = new File(context.getCacheDir(), "Reservoir");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create the cache directory " + dir);
        }
        sDir = dir;
        // The size limit is only stored; nothing is cached here.
        sMaxSize = maxSize;
    }
}
