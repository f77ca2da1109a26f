/*
 * Stand-in for libdefrobnicate-whitelabel (com.obsatro.mydrive.commons.DefrobnicationNative; the same key table is
 * behind idxlibrary's DefrobnicationNative in libjidxmanager): a Robolectric shadow whose static initializer loads no
 * library. Key n (0 online maps, 1 its dev key, 2/3 geocoding, 4/5 traffic incidents, 6 key store password, 7 OAuth
 * client secret, 8/9 routing, 10/11 search) is read from the stand-in setting, system property "standin.key.<n>";
 * unset, it is "standin-key-<n>", which the stand-in servers on 127.0.0.1 then see.
 */
package standin.idx;

import com.obsatro.mydrive.commons.DefrobnicationNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefrobnicationNative.class)
public class ShadowDefrobnicationNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String DefrobnicationNative_getDefrobnicated(int propertyId) {
        return key(propertyId);
    }

    static String key(int index) {
        return System.getProperty("standin.key." + index, "standin-key-" + index);
    }
}
