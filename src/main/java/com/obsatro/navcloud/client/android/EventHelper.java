package com.obsatro.navcloud.client.android;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudFetchProfileException;

import de.greenrobot.event.EventBus;

import java.io.Closeable;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Serves the requests that the application posts on the NavCloud event bus and that need the current session,
 * for as long as that session lasts: the profile export and this device's coordinates. A {@link FetchProfile} request
 * is answered with a {@link Profile} (the zipped profile) or, when it fails, a {@link NavCloudFetchProfileException};
 * {@link CurrentDeviceCoordinates} (sticky, so also those posted before the session) are sent to the server when
 * known and {@link DeleteCurrentDeviceCoordinates} deletes them there.
 */
@ParametersAreNonnullByDefault
public class EventHelper implements Closeable {

    /**
     * Request for the user's profile archive.
     */
    public static final class FetchProfile {
    }

    private final AuthenticatedSession session;
    private final EventBus eventBus;

    private final Object requestListener = new Object() {
        @SuppressWarnings("unused")
        public void onEventBackgroundThread(final FetchProfile request) {
            fetchProfile();
        }

        @SuppressWarnings("unused")
        public void onEventBackgroundThread(final CurrentDeviceCoordinates coordinates) {
            if (coordinates.getCoordinates() != null) {
                session.setCurrentDeviceCoordinates(coordinates.getCoordinates());
            }
        }

        @SuppressWarnings("unused")
        public void onEventBackgroundThread(final DeleteCurrentDeviceCoordinates request) {
            session.deleteCurrentDeviceCoordinates();
        }
    };

    EventHelper(final AuthenticatedSession session, final EventBus eventBus) {
        this.session = Preconditions.checkNotNull(session);
        this.eventBus = Preconditions.checkNotNull(eventBus);
        eventBus.registerSticky(requestListener);
    }

    private void fetchProfile() {
        try {
            eventBus.post(new Profile(session.fetchProfileArchive()));
        } catch (final NavCloudCommunicationException e) {
            final NavCloudFetchProfileException failure = new NavCloudFetchProfileException("Fetching the profile failed");
            failure.initCause(e);
            eventBus.post(failure);
        }
    }

    @Override
    public void close() {
        eventBus.unregister(requestListener);
    }
}
