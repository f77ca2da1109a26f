/*
 * Holds the server's outcome for one file of a POI deletion as three final values; toString shows
 * all three for logging.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * The server's answer for one POI file of a {@link AuthenticatedSession#deletePOIFiles(String...)} request.
 */
public class POIRemovalResult {

    private final String id;

    /**
     * When false, reason is the only other detail, and it may be null.
     */
    private final boolean removed;

    @Nullable
    private final String reason;

    /**
     * No argument is checked, so even id is stored as given.
     */
    public POIRemovalResult(String id, boolean removed, @Nullable String reason) {
        this.id = id;
        this.removed = removed;
        this.reason = reason;
    }

    public String getId() {
        return id;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("removed", removed).add("reason", reason).toString();
    }
}
