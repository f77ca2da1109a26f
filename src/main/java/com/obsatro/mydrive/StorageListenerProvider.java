/*
 * Enum singleton holding one storage listener for the process; set is package-private, so only
 * code in this package can change it, and get returns null until set is called.
 */
package com.obsatro.mydrive;

import com.obsatro.navcloud.client.StubAuthenticatedSession;

public enum StorageListenerProvider {

    INSTANCE;

    private StubAuthenticatedSession.StorageListener mStorageListener;

    void set(final StubAuthenticatedSession.StorageListener aStorageListener) {
        mStorageListener = aStorageListener;
    }

    public StubAuthenticatedSession.StorageListener get() {
        return mStorageListener;
    }
}
