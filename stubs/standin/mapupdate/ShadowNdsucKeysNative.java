/*
 * Stand-in for libjmapupdate's NdsucKeysNative (the map update server key appended to the update URL: 0 development,
 * 1 production): a Robolectric shadow whose static initializer loads no library. Key n is read from the stand-in
 * setting, system property "standin.ndsuc.key.<n>"; unset, it is "standin-ndsuc-key-<n>".
 */
package standin.mapupdate;

import com.obsatro.mapupdatelibrary.jni.NdsucKeysNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NdsucKeysNative.class)
public class ShadowNdsucKeysNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String getDefrobnicated(int keyIndex) {
        return System.getProperty("standin.ndsuc.key." + keyIndex, "standin-ndsuc-key-" + keyIndex);
    }
}
