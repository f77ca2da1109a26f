package com.obsatro.navcloud.client.domain;

import java.util.UUID;

/**
 * Something identified by a {@link UUID}.
 */
public interface WithId {

    /**
     * Get the id.
     *
     * @return the id.
     */
    UUID getId();
}
