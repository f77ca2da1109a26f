/*
 * Stand-in for libjidxmanager's IDXMetaInterface natives (IL-IDX meta.get_version): a Robolectric shadow of
 * IDXMetaInterfaceNative whose static initializer loads no library; the work is in IdxNative.Meta.
 */
package standin.idx;

import com.obsatro.idxlibrary.IDXMetaMethods;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.idxlibrary.jni.IDXMetaInterfaceNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IDXMetaInterfaceNative.class)
public class ShadowIDXMetaInterfaceNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long IDXMetaInterface_create(IDXMetaMethods metaMethods, IIDXJSONStreamListener jsonListener) {
        return IdxNative.add(new IdxNative.Meta(metaMethods, jsonListener));
    }

    @Implementation
    protected static void IDXMetaInterface_destroy(long metaInterface) {
        IdxNative.destroy(metaInterface);
    }

    @Implementation
    protected static int IDXMetaInterface_getVersion(long metaInterface) {
        IdxNative.Meta m = IdxNative.get(metaInterface, IdxNative.Meta.class);
        return m != null ? m.getVersion() : -1;
    }

    @Implementation
    protected static int IDXMetaInterface_onResponseGetVersion(long metaInterface, int transaction, int version) {
        IdxNative.Meta m = IdxNative.get(metaInterface, IdxNative.Meta.class);
        return m != null ? m.onResponseGetVersion(transaction, version) : -1;
    }

    @Implementation
    protected static int IDXMetaInterface_getRemoteIDXVersion() {
        return IdxNative.remoteVersion();
    }

    @Implementation
    protected static void IDXMetaInterface_setRemoteIDXVersion(int version) {
        IdxNative.setRemoteVersion(version);
    }

    @Implementation
    protected static int IDXMetaInterface_getCurrentIDXVersion() {
        return IdxNative.CURRENT_IDX_VERSION;
    }

    @Implementation
    protected static int IDXMetaInterface_getMinimumCompatibleIDXVersion() {
        return IdxNative.MINIMUM_COMPATIBLE_IDX_VERSION;
    }
}
