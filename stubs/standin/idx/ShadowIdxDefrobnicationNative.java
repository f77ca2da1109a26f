/*
 * Stand-in for libjidxmanager's key natives (com.obsatro.idxlibrary.jni.DefrobnicationNative): a Robolectric shadow
 * whose static initializer loads no library; keys come from the same setting as ShadowDefrobnicationNative's.
 */
package standin.idx;

import com.obsatro.idxlibrary.jni.DefrobnicationNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefrobnicationNative.class)
public class ShadowIdxDefrobnicationNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String DefrobnicationNative_getDefrobnicated(int robnications) {
        return ShadowDefrobnicationNative.key(robnications);
    }
}
