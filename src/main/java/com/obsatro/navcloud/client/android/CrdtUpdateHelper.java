package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.CrdtSet;

/**
 * The changeType in this class is always returned as METADATA_AND_VALUE.
 */
public class CrdtUpdateHelper<T extends CrdtSet<?, ?, ?>> extends UpdateHelper<T> {

    /**
     * Every non-null update counts as a full change; null throws NullPointerException.
     */
    @Override
    public synchronized ChangeType getChangeType(T update) {
        Preconditions.checkNotNull(update);
        return ChangeType.METADATA_AND_VALUE;
    }

    /**
     * Always records the given update as the last update.
     *
     * @param update the PersistentTree T that has been determined stale/in conflict.
     */
    @Override
    public synchronized void assumeLastUpdate(T update, boolean willArriveAtSomePoint) {
        // willArriveAtSomePoint is not used.
        setLastUpdate(update);
    }
}
