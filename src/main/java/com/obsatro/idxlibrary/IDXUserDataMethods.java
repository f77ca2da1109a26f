package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.types.UserData;

/**
 * Listener interface related to user data at the JNI level
 * for user data callback functions to a tablet.
 * <p/>
 * See the IL IDX 2.0 protocol documentation
 * regarding the structure of messages between the client -- Tablet, and the server -- VI.
 */
public interface IDXUserDataMethods {

    /**
     * Get user data from the server.
     * <p/>
     */
    int onMethodGetUserData(final int requestId, final int[] types);

    /**
     * Receive requested user data from the server.
     * <p/>
     *
     * @param userData Array of user data received by all requests.
     */
    int onResponseGetUserData(final int requestId, final UserData[] userData);

    /**
     * Set user data requested by the server.
     * <p/>
     *
     * @param userData Array of user data send by all requests.
     */
    int onMethodSetUserData(final int requestId, final UserData[] userData);

    /**
     * Set user data response.
     *
     * @param requestId The request id.
     * @return Status code
     */
    int onResponseSetUserData(final int requestId);
}
