package com.obsatro.navcloud.client.android.pois;

import com.obsatro.navcloud.client.android.SyncState;

/**
 * {@link POISyncState} reflects a state that a synchronizationManager
 * is running in: (1) full synchronization; (2) delete only synchronization;
 * or (3) no synchronization.
 */
public enum POISyncState implements SyncState {

    /**
     * POILooper takes any task in FULL_SYNC, only deletes in DELETE_ONLY, and nothing in NO_SYNC.
     */
    FULL_SYNC, DELETE_ONLY, NO_SYNC;
}
