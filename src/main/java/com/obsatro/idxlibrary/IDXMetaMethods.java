package com.obsatro.idxlibrary;

/**
 * Listener interface related to the IDX Meta at the JNI level for retrieval of the version of
 * the protocol between server and client.
 * <p/>
 * See the IL IDX 2.0 protocol documentation
 * regarding the structure of messages between the client -- Tablet, and the server -- VI.
 */
public interface IDXMetaMethods {

    /**
     * Get the IDX protocol version from the server.
     *
     * @param requestId The request id.
     * @return Status code.
     */
    int onMethodGetVersion(final int requestId);

    /**
     * Set the version of the IDX protocol provided by the server.
     *
     * @param requestId The request id.
     * @param idxVersion Server IDX protocol version.
     * @return Status code.
     */
    int onResponseGetVersion(final int requestId, final int idxVersion);
}
