/*
 * Declares the JNI entry points for a native meta interface that deals in version numbers. Loading
 * the class loads the native libraries, runs Init and registers a shutdown hook that runs Exit.
 * The handle-based methods work on the long that create returns; create takes IDXMetaMethods and a
 * JSON stream listener. The remaining version getters and the setter are static and take no
 * handle.
 */
package com.obsatro.idxlibrary.jni;

import com.obsatro.idxlibrary.IDXManagerLoader;
import com.obsatro.idxlibrary.IDXMetaMethods;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;

@SuppressWarnings("WeakerAccess")
public class IDXMetaInterfaceNative {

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

    private IDXMetaInterfaceNative() {
        throw new UnsupportedOperationException();
    }

    private static native void Init();

    private static native void Exit();

    public static native long IDXMetaInterface_create(IDXMetaMethods metaMethods, IIDXJSONStreamListener jsonListener);

    public static native void IDXMetaInterface_destroy(long metaInterface);

    public static native int IDXMetaInterface_getVersion(long metaInterface);

    /**
     * Passes a transaction number together with a version value for the given handle and returns
     * an int.
     */
    public static native int IDXMetaInterface_onResponseGetVersion(long metaInterface,
                                                                   int transaction,
                                                                   int version);

    public static native int IDXMetaInterface_getRemoteIDXVersion();

    public static native void IDXMetaInterface_setRemoteIDXVersion(int version);

    public static native int IDXMetaInterface_getCurrentIDXVersion();

    public static native int IDXMetaInterface_getMinimumCompatibleIDXVersion();
}
