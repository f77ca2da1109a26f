/*
 * Carries a non-null client; only this package can construct it, and a null client throws
 * NullPointerException immediately.
 */
package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.NavCloudClient;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NeedCredentials {

    private final NavCloudClient client;

    NeedCredentials(final NavCloudClient client) {
        this.client = Preconditions.checkNotNull(client);
    }

    public NavCloudClient getClient() {
        return client;
    }
}
