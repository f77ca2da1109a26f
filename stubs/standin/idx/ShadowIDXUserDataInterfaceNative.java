/*
 * Stand-in for libjidxmanager's IDXUserDataInterface natives (IL-IDX udx.set_user_data / udx.get_user_data): a
 * Robolectric shadow of IDXUserDataInterfaceNative whose static initializer loads no library; the work is in
 * IdxNative.UserDataInterface.
 */
package standin.idx;

import com.obsatro.idxlibrary.IDXUserDataMethods;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.idxlibrary.jni.IDXUserDataInterfaceNative;
import com.obsatro.idxlibrary.types.UserData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IDXUserDataInterfaceNative.class)
public class ShadowIDXUserDataInterfaceNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    private static IdxNative.UserDataInterface get(long handle) {
        return IdxNative.get(handle, IdxNative.UserDataInterface.class);
    }

    @Implementation
    protected static long IDXUserDataInterface_create(IDXUserDataMethods userDataMethods,
                                                      IIDXJSONStreamListener jsonListener) {
        return IdxNative.add(new IdxNative.UserDataInterface(userDataMethods, jsonListener));
    }

    @Implementation
    protected static void IDXUserDataInterface_destroy(long userDataInterface) {
        IdxNative.destroy(userDataInterface);
    }

    @Implementation
    protected static int IDXUserDataInterface_setUserData(long userDataInterface, UserData[] userDatas) {
        IdxNative.UserDataInterface u = get(userDataInterface);
        return u != null ? u.setUserData(userDatas) : -1;
    }

    @Implementation
    protected static int IDXUserDataInterface_getUserData(long userDataInterface, int[] userDataTypes) {
        IdxNative.UserDataInterface u = get(userDataInterface);
        return u != null ? u.getUserData(userDataTypes) : -1;
    }

    @Implementation
    protected static int IDXUserDataInterface_onReponseSetUserData(long userDataInterface, int transaction) {
        IdxNative.UserDataInterface u = get(userDataInterface);
        return u != null ? u.onResponseSetUserData(transaction) : -1;
    }

    @Implementation
    protected static int IDXUserDataInterface_onReponseUserData(long userDataInterface, int transaction,
                                                                UserData[] userDatas) {
        IdxNative.UserDataInterface u = get(userDataInterface);
        return u != null ? u.onResponseUserData(transaction, userDatas) : -1;
    }
}
