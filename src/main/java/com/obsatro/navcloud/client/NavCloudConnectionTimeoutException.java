/*
 * Connection exception for a server request that timed out, optionally recording the URL involved.
 * getUrl returns null after the no-argument constructor.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NavCloudConnectionTimeoutException extends NavCloudConnectionException {
    private static final long serialVersionUID = 1L;

    @Nullable
    private final URL url;

    public NavCloudConnectionTimeoutException() {
        super("Timeout accessing server resource.");
        this.url = null;
    }

    public NavCloudConnectionTimeoutException(URL url) {
        // The check runs inside the super call, so a null URL throws NullPointerException before
        // any message is built.
        super("Timeout accessing server resource: " + Preconditions.checkNotNull(url));
        this.url = url;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }
}
