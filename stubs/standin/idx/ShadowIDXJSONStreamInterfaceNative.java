/*
 * Stand-in for libjidxmanager's IDXJSONStreamInterface natives (with libidxmanager, libft_over_idx): a Robolectric
 * shadow of IDXJSONStreamInterfaceNative whose static initializer loads no library; the work is in IdxNative.Stream.
 */
package standin.idx;

import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.idxlibrary.jni.IDXJSONStreamInterfaceNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Keeps each stream in IdxNative under the handle create returns and forwards calls to it; where
 * IdxNative.get finds none, calls do nothing and getRequestId gives -1.
 */
@Implements(IDXJSONStreamInterfaceNative.class)
public class ShadowIDXJSONStreamInterfaceNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long IDXJSONStreamInterface_create(IIDXJSONStreamListener writer) {
        return IdxNative.add(new IdxNative.Stream(writer));
    }

    @Implementation
    protected static void IDXJSONStreamInterface_destroy(long jsonStream) {
        IdxNative.Stream s = IdxNative.get(jsonStream, IdxNative.Stream.class);
        if (s != null) {
            s.destroy();
        }
        IdxNative.destroy(jsonStream);
    }

    @Implementation
    protected static void IDXJSONStreamInterface_register(long jsonStream, long object) {
        IdxNative.Stream s = IdxNative.get(jsonStream, IdxNative.Stream.class);
        if (s != null) {
            s.register(object);
        }
    }

    @Implementation
    protected static void IDXJSONStreamInterface_unregister(long jsonStream, long object) {
        IdxNative.Stream s = IdxNative.get(jsonStream, IdxNative.Stream.class);
        if (s != null) {
            s.unregister(object);
        }
    }

    @Implementation
    protected static void IDXJSONStreamInterface_write(long jsonStream, ByteBuffer buffer, int length) {
        IdxNative.Stream s = IdxNative.get(jsonStream, IdxNative.Stream.class);
        if (s != null) {
            s.write(buffer, length);
        }
    }

    @Implementation
    protected static void IDXJSONStreamInterface_reset(long jsonStream) {
        IdxNative.Stream s = IdxNative.get(jsonStream, IdxNative.Stream.class);
        if (s != null) {
            s.reset();
        }
    }

    @Implementation
    protected static int IDXJSONStreamInterface_getRequestId(long jsonStream, int transaction) {
        IdxNative.Stream s = IdxNative.get(jsonStream, IdxNative.Stream.class);
        return s != null ? s.getRequestId(transaction) : -1;
    }
}
