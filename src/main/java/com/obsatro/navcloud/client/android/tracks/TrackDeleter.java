/*
 * Deletes a batch of tracks through the synchronization handler as one task that cannot be
 * cancelled. run turns the track states into ids, hands all of them to a single delete call, and
 * then logs the track names at debug level. A handler failure marked non-recoverable becomes an
 * UnrecoverableTaskException. Every other failure is rethrown as a RuntimeException.
 */
package com.obsatro.navcloud.client.android.tracks;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.android.UnrecoverableTaskException;
import com.obsatro.navcloud.client.domain.TrackState;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class TrackDeleter extends TrackRunnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrackDeleter.class);

    public TrackDeleter(TrackSynchronizationHandler trackSynchronizationHandler, List<TrackState> trackStates) {
        super(trackSynchronizationHandler, trackStates);
    }

    @Override
    public void run() throws InterruptedException, UnrecoverableTaskException {
        try {
            // The transform is a lazy view over trackStates, and a null state maps to a null id.
            Iterable<UUID> uuids = Iterables.transform(trackStates, new Function<TrackState, UUID>() {
                @Nullable
                @Override
                public UUID apply(@Nullable TrackState input) {
                    return input != null ? input.getId() : null;
                }
            });

            // All ids go in one call, so the tracks are deleted together or the whole call fails;
            // toArray copies the lazy view at this point.
            trackSynchronizationHandler.delete(Iterables.toArray(uuids, UUID.class));

            if (LOGGER.isDebugEnabled()) {
                Iterable<String> names = Iterables.transform(trackStates, new Function<TrackState, String>() {
                    @Nullable
                    @Override
                    public String apply(@Nullable TrackState input) {
                        // "unnamed" is used both for a null state and for a track whose name is
                        // null.
                        return input != null && input.getValue().getName() != null ? input.getValue().getName() : "unnamed";
                    }
                });

                LOGGER.debug("Track Flow: Tracks {} have been deleted successfully!", Joiner.on(',').join(names));
            }
        } catch (Exception exception) {
            LOGGER.debug("Unable to delete tracks due to: ", exception);
            // Only a handler exception flagged as not recoverable is escalated, so the task is
            // dropped instead of retried.
            if (exception instanceof TrackSynchronizationHandler.TrackSynchronizationHandlerException &&
                    !((TrackSynchronizationHandler.TrackSynchronizationHandlerException) exception).isRecoverable()) {
                throw new UnrecoverableTaskException(exception);
            }
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            // Checked exceptions, including InterruptedException from delete, reach the caller
            // wrapped in a RuntimeException.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void cancel() {
        // Logging is the only effect, so a delete that is already running continues.
        LOGGER.warn("Track delete operation is non-cancellable.");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.DELETE;
    }

    @Override
    public TrackDeleter reset() {
        // The new deleter shares the same handler and the same list instance.
        return new TrackDeleter(trackSynchronizationHandler, trackStates);
    }
}
