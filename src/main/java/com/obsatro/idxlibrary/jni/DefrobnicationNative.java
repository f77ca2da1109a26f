/*
 * Holds one native method that maps an int to a String; loading the class first loads the native
 * libraries behind that method.
 */
package com.obsatro.idxlibrary.jni;

import com.obsatro.idxlibrary.IDXManagerLoader;

@SuppressWarnings("WeakerAccess")
public class DefrobnicationNative {

    static {
        IDXManagerLoader.loadLibraries();
    }

    private DefrobnicationNative() {
        throw new UnsupportedOperationException();
    }

    public static native String DefrobnicationNative_getDefrobnicated(int robnications);
}
