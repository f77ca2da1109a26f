/*
 * A NavCloudException subtype that carries only a message and no cause.
 */
package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.NavCloudException;

public class NavCloudStorageUnavailableException extends NavCloudException {

    public NavCloudStorageUnavailableException(String message) {
        super(message);
    }

}
