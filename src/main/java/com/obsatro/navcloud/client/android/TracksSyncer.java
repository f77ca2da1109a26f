/*
 * Syncs the track set through the CrdtSetSyncer base, feeding track changes pushed by the client's
 * feed into the same handling as other streamed entities.
 */
package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.FeedListener;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.Tracks;
import com.obsatro.navcloud.client.domain.Track;
import com.obsatro.navcloud.client.domain.TrackState;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TracksSyncer extends CrdtSetSyncer<Track, TrackState, Tracks> {

    TracksSyncer(NavCloudClient client,
                 EventBus eventBus,
                 SingleThreadWithDequeExecutor executor) {
        super(client, eventBus, executor, Tracks.class);
        //noinspection ConstantConditions
        feedListener = new FeedListener.Base() {
            @Override
            public void onTracksChanged(AuthenticatedSession updatedSession, Tracks newTracks) {
                // Each pushed Tracks value goes through onEntityFromStreamer together with the
                // session it arrived with.
                onEntityFromStreamer(updatedSession, newTracks);
            }
        };
    }

    @Override
    protected Tracks setEntity(Tracks entity) {
        return null;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Posted after the base close as a sticky event, so subscribers that register later still
        // receive Tracks.ROOT.
        eventBus.postSticky(Tracks.ROOT);
    }
}
