/*
 * Declares the JNI entry points for a native map-update object reached through a long handle.
 * Unlike the sibling bindings, its static initialiser loads its own list of native libraries in a
 * fixed order. It then runs Init and registers a shutdown hook that runs Exit. create takes three
 * listeners and three folder names and returns the handle that destroy, notifyMapUpdateAvailable
 * and fetchMapMetaDataFolder take.
 */
package com.obsatro.idxlibrary.jni;

import com.obsatro.idxlibrary.IDXErrorListener;
import com.obsatro.idxlibrary.IDXMapUpdateListener;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;

@SuppressWarnings("WeakerAccess")
public class IDXMapUpdateInterfaceNative {

    /**
     * Set to true only after every loadLibrary call below has returned; a loadLibrary call that
     * fails throws before the flag is set.
     */
    private static boolean sLoaded = false;

    static {
        if (!sLoaded) {
            // gnustl_shared is loaded only when the system property AIVITestController is unset;
            // when it is set, loading starts with idxmanager.
            if (System.getProperty("AIVITestController") == null) {
                System.loadLibrary("gnustl_shared");
            }
            System.loadLibrary("idxmanager");
            System.loadLibrary("ft_over_idx");
            System.loadLibrary("jni_ft_over_idx");
            sLoaded = true;
        }

        // Init must run after the libraries load, because calling a native method before its
        // library is loaded fails with UnsatisfiedLinkError.
        Init();

        Runtime
                .getRuntime()
                .addShutdownHook(new Thread() {
                    public void run() {
                        Exit();
                    }
                });
    }

    private IDXMapUpdateInterfaceNative() {
        throw new UnsupportedOperationException();
    }

    private static native void Init();

    private static native void Exit();

    public static native long IDXMapUpdateInterface_create(IDXMapUpdateListener mapUpdateListener,
                                                           IIDXJSONStreamListener jsonListener,
                                                           IDXErrorListener errorListener,
                                                           String mapDataFolderName,
                                                           String mapMetaDataFolderName,
                                                           String localLinksFolderName);

    public static native void IDXMapUpdateInterface_destroy(long nativeHandler);

    public static native void IDXMapUpdateInterface_notifyMapUpdateAvailable(long nativeHandler);

    public static native void IDXMapUpdateInterface_fetchMapMetaDataFolder(long nativeHandler);
}
