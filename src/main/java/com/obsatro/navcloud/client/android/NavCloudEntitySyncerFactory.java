package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.domain.NavCloudEntity;

/**
 * Factory for {@code NavCloudEntitySyncer} instances and their initial values.
 *
 * @param <T> extends {@code NavCloudEntity}
 */
interface NavCloudEntitySyncerFactory<T extends NavCloudEntity<?>> {

    /**
     * Returns a new syncer for the entity type.
     */
    NavCloudEntitySyncer<T> create();

    /**
     * Published before any session exists.
     */
    T getInitialValue();
}
