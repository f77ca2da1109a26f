/*
 * Classifies each incoming entity update against the last one seen and against updates announced
 * in advance, all under the instance monitor. getChangeType reports NONE for an announced or
 * repeated update, METADATA when the value equals the last update's value, and METADATA_AND_VALUE
 * otherwise. assumeLastUpdate records a locally known update and can mark it so that its later
 * arrival is ignored once.
 */
package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.domain.NavCloudEntity;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class UpdateHelper<T extends NavCloudEntity<?>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateHelper.class);

    @Nullable
    private T lastUpdate;
    /**
     * Announced updates matched by equals and hashCode; each entry suppresses one arrival and is
     * then removed, and announcing the same update twice still suppresses it only once.
     */
    private final Set<T> pendingSuppressions = new HashSet<>();

    @Nullable
    public synchronized T getLastUpdate() {
        return lastUpdate;
    }

    protected synchronized void setLastUpdate(@Nullable T lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public synchronized ChangeType getChangeType(T update) {
        ChangeType result;
        // A suppressed update leaves lastUpdate untouched. Example: assumeLastUpdate(A, true),
        // then A arrives and gives NONE, removing A from the set; a second A also gives NONE, as a
        // repeat of lastUpdate.
        if (pendingSuppressions.remove(update)) {
            // Update was marked to be suppressed, suppress it
            LOGGER.debug("Update suppressed: {}", update);
            result = ChangeType.NONE;
        } else {
            if (update.equals(lastUpdate)) {
                // Duplicate update, ignore it
                LOGGER.debug("Update already seen: {}", update);
                result = ChangeType.NONE;
            } else if (lastUpdate != null &&
                    lastUpdate.getValue().equals(update.getValue())) {
                // The value did not really changed (just some metadata)
                LOGGER.debug("Update only changes metadata: {}", update);
                result = ChangeType.METADATA;
            } else {
                // New update
                LOGGER.debug("New update: {}", update);
                result = ChangeType.METADATA_AND_VALUE;
            }
            lastUpdate = update;
        }
        return result;
    }

    public synchronized void assumeLastUpdate(T update,
                                              boolean willArriveAtSomePoint) {
        LOGGER.debug("Assuming last update: {} (will {} suppress)",
                update,
                willArriveAtSomePoint ? "also" : "not");
        lastUpdate = update;
        if (willArriveAtSomePoint) {
            // The same update will arrive later, it has to be ignored then
            pendingSuppressions.add(update);
        }
    }


}
