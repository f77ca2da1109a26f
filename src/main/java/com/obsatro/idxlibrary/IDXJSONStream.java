package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.jni.IDXJSONStreamInterfaceNative;

import java.nio.ByteBuffer;

/**
 * Representation of the IL IDX JSON stream interface for communicating with the IDX Manager.
 * The actual implementation of the interface is in the native IDX Manager library.
 * This class is the glue layer providing JNI interfaces.
 * <p/>
 * The methods acts on pure JSON Objects. To work with methods defined in the IL IDX
 * protocol specifications, i.e. for setting or requesting data see
 * {@link com.obsatro.idxlibrary.IDXUserData}, {@link com.obsatro.idxlibrary.IDXMeta}.
 *
 * @see com.obsatro.idxlibrary.IDXUserData
 * @see com.obsatro.idxlibrary.IDXMeta
 */
public class IDXJSONStream {

    /**
     * Handle of the JNI interface.
     */
    private long mNativeHandle;

    /**
     * Default constructor.
     *
     * @param jsonListener Listener for callbacks which gets the raw JSON
     *                     message sent by the IDX JSON Stream
     */
    public IDXJSONStream(IIDXJSONStreamListener jsonListener) {
        // The native side keeps the listener and returns a handle, and every other method here
        // passes that handle back.
        mNativeHandle = IDXJSONStreamInterfaceNative
                .IDXJSONStreamInterface_create(jsonListener);
    }

    /**
     * Disconnect and destroy IDX JSON Stream interface.
     */
    public void close() {
        IDXJSONStreamInterfaceNative
                .IDXJSONStreamInterface_destroy(mNativeHandle);
        // The handle is zeroed after destroy, so later calls on this object pass 0 rather than the
        // released handle.
        mNativeHandle = 0;
    }

    /**
     * Registers the IDX Manager subcomponent in the JSON Stream interface.
     *
     * @param interfaceHandle
     *            Handle of the IDX Manager subcomponent interface to register
     */
    public void register(final long interfaceHandle) {
        IDXJSONStreamInterfaceNative
                .IDXJSONStreamInterface_register(mNativeHandle, interfaceHandle);
    }

    /**
     * Unregisters the IDX Manager subcomponent in the JSON Stream.
     *
     * @param idxInterfaceHandle
     *            Handle of the IDX Manager subcomponent interface to unregister
     */
    public void unregister(final long idxInterfaceHandle) {
        IDXJSONStreamInterfaceNative.IDXJSONStreamInterface_unregister(
                mNativeHandle, idxInterfaceHandle);
    }

    /**
     * Pass a JSON message to the IDX Manager subcomponent to decide where to
     * forward the message to.
     *
     * @param value
     *            ByteBuffer containing a part of a JSON Message received
     * @param size
     *            Size of message part residing in the "value" buffer
     */
    public void write(final ByteBuffer value, final int size) {
        // Only the first size bytes of value belong to this part. A message may be written in
        // several parts.
        IDXJSONStreamInterfaceNative.IDXJSONStreamInterface_write(
                mNativeHandle, value, size);
    }

    /**
     * Reset the JSONStream interface.
     */
    public void reset() {
        IDXJSONStreamInterfaceNative.IDXJSONStreamInterface_reset(mNativeHandle);
    }

    /**
     * Get the request id of the specified request for the specified IDX interface.
     *
     * @param method type of the method to get the request id for
     *
     * @return request id for the specified IDX interface and message
     */
    public int getRequestId(IDXMethodType method) {
        // This passes the ordinal, not methodName. Reordering or inserting IDXMethodType constants
        // changes the number the native side receives.
        return IDXJSONStreamInterfaceNative
                .IDXJSONStreamInterface_getRequestId(mNativeHandle, method.ordinal());
    }

}
