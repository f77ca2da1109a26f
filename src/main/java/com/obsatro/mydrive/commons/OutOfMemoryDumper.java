/*
 * Installs a process-wide uncaught-exception handler that, when an OutOfMemoryError appears
 * anywhere in the throwable's cause chain, writes an hprof heap dump to external storage. It then
 * passes every throwable, whether or not it is about memory, on to the handler that was the
 * default before it. initialize must have run for crashes to be caught, and calling it again does
 * not stack a second dumper on the current one.
 */
package com.obsatro.mydrive.commons;

import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Writes a heap dump (hprof) when the application dies of an {@link OutOfMemoryError}, then lets
 * the previous default handler handle the error.
 */
@Log(tag = "OutOfMemoryDumper")
public final class OutOfMemoryDumper implements Thread.UncaughtExceptionHandler {

    private static final String DUMP_FILE_NAME = "mydrive-oom.hprof";

    /**
     * Default handler found at install time; may be null, and then nothing runs after the dump.
     */
    private final Thread.UncaughtExceptionHandler mPrevious;

    private OutOfMemoryDumper(final Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * Installs the dumper as the default uncaught exception handler (once).
     */
    public static synchronized void initialize() {
        final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips when a dumper is already the default, so it is not wrapped in another and the heap
        // is not dumped twice.
        if (!(current instanceof OutOfMemoryDumper)) {
            Thread.setDefaultUncaughtExceptionHandler(new OutOfMemoryDumper(current));
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        if (isOutOfMemory(throwable)) {
            final File dump = new File(Environment.getExternalStorageDirectory(), DUMP_FILE_NAME);
            try {
                // Dumping while out of memory may fail; the IOException is only logged and the
                // error still reaches the previous handler.
                Debug.dumpHprofData(dump.getAbsolutePath());
                Logger.e("Out of memory, heap dumped to %s", dump.getAbsolutePath());
            } catch (IOException e) {
                Logger.e(e, "Out of memory, could not dump the heap");
            }
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }

    private static boolean isOutOfMemory(final Throwable throwable) {
        // Walks the cause chain, so an OutOfMemoryError wrapped in another exception also triggers
        // a dump.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof OutOfMemoryError) {
                return true;
            }
        }
        return false;
    }
}
