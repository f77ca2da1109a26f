/*
 * Loads a raw resource fully into memory in 1024-byte chunks and returns it decoded as UTF-8 text.
 */
package nl.sylevia.commons.resources;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class RawResourceReader {
    private final static String TAG = "RawResourceReader";
    private final static int BUFFER_SIZE = 1024;

    public static String readRawResourceToString(final Context context, final int resourceId) {
        final StringBuilder sb = new StringBuilder();
        final byte[] buffer = new byte[BUFFER_SIZE];
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream iStream = null;
        final Resources resources = context.getResources();
        try {
            // An unknown resource id throws Resources.NotFoundException, which is not caught here
            // and reaches the caller.
            iStream = resources.openRawResource(resourceId);
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two chunks still decodes correctly.
            int count = iStream.read(buffer);
            while(count != -1) {
                bytes.write(buffer, 0, count);
                count = iStream.read(buffer);
            }
        } catch (IOException e) {
            // A read failure is only logged, and the method still returns the text read up to that
            // point, which may be empty.
            Log.e(TAG, "IOException reading raw resource with id." + resourceId);
        } finally {
            // Closing runs even after a read failure. A failure here is logged with the same
            // message and keeps the bytes already read.
            try {
                if (iStream != null) {
                    iStream.close();
                }
            } catch (IOException e){
                Log.e(TAG, "IOException reading raw resource with id." + resourceId);
            }
        }
        sb.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
        return sb.toString();
    }
}
