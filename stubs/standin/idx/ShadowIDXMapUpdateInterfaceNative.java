/*
 * Stand-in for libjni_ft_over_idx's IDXMapUpdateInterface natives (with libft_over_idx: map meta data and update
 * folders over IDX): a Robolectric shadow of IDXMapUpdateInterfaceNative whose static initializer loads no library;
 * the work is in IdxNative.MapUpdate.
 */
package standin.idx;

import com.obsatro.idxlibrary.IDXErrorListener;
import com.obsatro.idxlibrary.IDXMapUpdateListener;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.idxlibrary.jni.IDXMapUpdateInterfaceNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps a MapUpdate built from the listeners and folder names in IdxNative under the returned
 * handle and forwards update calls to it when found; destroy passes the handle to
 * IdxNative.destroy.
 */
@Implements(IDXMapUpdateInterfaceNative.class)
public class ShadowIDXMapUpdateInterfaceNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long IDXMapUpdateInterface_create(IDXMapUpdateListener mapUpdateListener,
                                                       IIDXJSONStreamListener jsonListener,
                                                       IDXErrorListener errorListener,
                                                       String mapDataFolderName,
                                                       String mapMetaDataFolderName,
                                                       String localLinksFolderName) {
        return IdxNative.add(new IdxNative.MapUpdate(mapUpdateListener, jsonListener, errorListener,
                mapDataFolderName, mapMetaDataFolderName, localLinksFolderName));
    }

    @Implementation
    protected static void IDXMapUpdateInterface_destroy(long nativeHandler) {
        IdxNative.destroy(nativeHandler);
    }

    @Implementation
    protected static void IDXMapUpdateInterface_notifyMapUpdateAvailable(long nativeHandler) {
        IdxNative.MapUpdate m = IdxNative.get(nativeHandler, IdxNative.MapUpdate.class);
        if (m != null) {
            m.notifyMapUpdateAvailable();
        }
    }

    @Implementation
    protected static void IDXMapUpdateInterface_fetchMapMetaDataFolder(long nativeHandler) {
        IdxNative.MapUpdate m = IdxNative.get(nativeHandler, IdxNative.MapUpdate.class);
        if (m != null) {
            m.fetchMapMetaDataFolder();
        }
    }
}
