/*
 * Plugs Favorites into the generic CrdtSetSyncer. The constructor fills two inherited listeners:
 * one takes favorites changes from the change feed, the other takes Favorites posted on the event
 * bus, and each hands the value to the matching base-class method. setEntity is where favorites
 * are written through the current session. close posts Favorites.ROOT as a sticky event after the
 * base class has closed.
 */
package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.FeedListener;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.FavoriteState;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Synchronizes {@link Favorites}: changes from the change feed are posted on the event bus, and favorites the
 * application posts on the event bus are sent to NavCloud.
 */
@ParametersAreNonnullByDefault
class FavoritesSyncer extends CrdtSetSyncer<Favorite, FavoriteState, Favorites> {

    FavoritesSyncer(NavCloudClient client,
                    EventBus eventBus,
                    SingleThreadWithDequeExecutor executor) {
        super(client, eventBus, executor, Favorites.class);
        // Only the favorites callback is overridden; every other feed callback keeps
        // FeedListener.Base's behaviour.
        feedListener = new FeedListener.Base() {
            @Override
            public void onFavoritesChanged(AuthenticatedSession updatedSession, Favorites newFavorites) {
                onEntityFromStreamer(updatedSession, newFavorites);
            }
        };
        eventBusCrdtListener = new Object() {
            // EventBus finds this handler by its onEvent name through reflection, hence the unused
            // warning being suppressed; it runs on the posting thread.
            @SuppressWarnings("unused")
            public void onEvent(final Favorites favorites) {
                onEntityFromEventBus(favorites);
            }
        };
    }

    @Override
    protected Favorites setEntity(Favorites entity) {
        AuthenticatedSession session = getSessionFromEventBus();
        Favorites result;
        // Without a session nothing is sent, and the given favorites come back unchanged, so the
        // caller gets a value rather than an exception.
        if (session == null) {
            getLogger().warn("SetEntity called on syncer without active session, ignoring value and returning an unmodified value");
            result = entity;
        } else {
            result = session.setFavorites(entity);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Posted sticky after super.close(), so it replaces the last sticky Favorites and later
        // subscribers receive ROOT rather than the set synced before closing.
        eventBus.postSticky(Favorites.ROOT);
    }
}
