/*
 * Copies a bundled asset into the app's private files directory once and returns that file, so
 * later calls reuse the copy without reading the assets again.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.sylevia.commons.logging.Logger;

public class AssetsHelper {

    public static File getFileFromAsset(Context context, String fileName) {
        File outFile = new File(context.getFilesDir() + "/" + fileName);

        // An existing file is returned as is, even if the asset has changed since it was copied.
        if (!outFile.exists()) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = context.getAssets().open(fileName);
                // The whole asset is read into one buffer sized by available(), then written out
                // in a single call.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                inputStream = null;

                outputStream = new FileOutputStream(outFile);
                outputStream.write(buffer);
                outputStream.close();
            } catch (final IOException e) {
            	Logger.e("Unable to find file " + fileName + " in assets", e);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException closeException) {
                    	Logger.e("Failed to close input stream: ", e);
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (final IOException closeException) {
                    	Logger.e("Failed to close output stream: ", e);
                    }
                }
                // Deleting the partial copy lets the next call try the copy again. The returned
                // File then names a path that does not exist.
                outFile.delete();
            }
        }
        return outFile;
    }
}
