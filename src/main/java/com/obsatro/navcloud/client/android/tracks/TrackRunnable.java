/*
 * Base for track sync tasks. It keeps the handler and the track list that subclasses work on. By
 * default a track task never merges with another task and cannot drop its current item. A retry
 * for the current item is a full reset.
 */
package com.obsatro.navcloud.client.android.tracks;

import com.obsatro.navcloud.client.android.RunnableTask;
import com.obsatro.navcloud.client.domain.TrackState;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class TrackRunnable implements RunnableTask<TrackRunnable> {
    protected final TrackSynchronizationHandler trackSynchronizationHandler;
    /**
     * The list is stored as given, so tasks built by reset share the same instance.
     */
    protected final List<TrackState> trackStates;

    public TrackRunnable(TrackSynchronizationHandler trackSynchronizationHandler, List<TrackState> trackStates) {
        this.trackSynchronizationHandler = trackSynchronizationHandler;
        this.trackStates = trackStates;
    }

    @Override
    public boolean canBeMerged(RunnableTask runnableTask) {
        return false;
    }

    @Nullable
    @Override
    public TrackRunnable recreateWithoutCurrentItem() {
        return null;
    }

    @Nullable
    @Override
    public TrackRunnable recreateForCurrentItem() {
        // With no notion of a current item, retrying the current item means rerunning the whole
        // task through reset.
        return reset();
    }
}
