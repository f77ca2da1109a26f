/*
 * Declares the JNI entry points for a native user-data interface reached through a long handle. As
 * with the other bindings, loading the class loads the libraries, runs Init and registers a
 * shutdown hook that runs Exit. create takes IDXUserDataMethods and a JSON stream listener.
 * setUserData passes UserData objects, getUserData passes int type codes, and the two onReponse
 * methods pass a transaction number.
 */
package com.obsatro.idxlibrary.jni;

import com.obsatro.idxlibrary.IDXManagerLoader;
import com.obsatro.idxlibrary.IDXUserDataMethods;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.idxlibrary.types.UserData;

@SuppressWarnings("WeakerAccess")
public class IDXUserDataInterfaceNative {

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

    private IDXUserDataInterfaceNative() {
        throw new UnsupportedOperationException();
    }

    private static native void Init();

    private static native void Exit();

    public static native long IDXUserDataInterface_create(IDXUserDataMethods userDataMethods,
                                                          IIDXJSONStreamListener jsonListener);

    public static native void IDXUserDataInterface_destroy(long userDataInterface);

    /**
     * The array may mix UserData subclasses such as ActiveRoute and LastKnownCarPosition; each one
     * holds its type as an int ordinal in mUserDataType.
     */
    public static native int IDXUserDataInterface_setUserData(long userDataInterface,
                                                              UserData[] userDatas);

    public static native int IDXUserDataInterface_getUserData(long userDataInterface, int[] userDataTypes);

    public static native int IDXUserDataInterface_onReponseSetUserData(long userDataInterface,
                                                                       int transaction);

    public static native int IDXUserDataInterface_onReponseUserData(long userDataInterface,
                                                                    int transaction,
                                                                    UserData[] userDatas);
}
