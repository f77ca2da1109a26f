/*
 * Declares the JNI entry points for a native JSON stream object, which Java code reaches only
 * through a long handle. Loading the class loads the native libraries, runs Init and registers a
 * shutdown hook that runs Exit. Init therefore comes before any other call, and Exit runs at JVM
 * shutdown. create takes a listener and returns the handle that each other public method takes as
 * its first argument.
 */
package com.obsatro.idxlibrary.jni;

import com.obsatro.idxlibrary.IDXManagerLoader;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;

import java.nio.ByteBuffer;

@SuppressWarnings("WeakerAccess")
public class IDXJSONStreamInterfaceNative {

    static {
        IDXManagerLoader.loadLibraries();
        Init();

        Runtime
                .getRuntime()
                .addShutdownHook(new Thread() {
                    public void run() {
                        Exit();
                    }
                });
    }

    /**
     * Throwing here stops the class from being instantiated, even through reflection.
     */
    private IDXJSONStreamInterfaceNative() {
        throw new UnsupportedOperationException();
    }

    private static native void Init();

    private static native void Exit();

    public static native long IDXJSONStreamInterface_create(IIDXJSONStreamListener writer);

    public static native void IDXJSONStreamInterface_destroy(long jsonStream);

    public static native void IDXJSONStreamInterface_register(long jsonStream, long object);

    public static native void IDXJSONStreamInterface_unregister(long jsonStream, long object);

    public static native void IDXJSONStreamInterface_write(long jsonStream,
                                                           ByteBuffer buffer,
                                                           int length);

    public static native void IDXJSONStreamInterface_reset(long jsonStream);

    public static native int IDXJSONStreamInterface_getRequestId(long jsonStream,
                                                                 int transaction);
}
