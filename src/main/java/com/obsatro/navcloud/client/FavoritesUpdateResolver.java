/*
 * Builds change sets that each hold one favorite and sends them through the session to update or
 * delete ordinary, HOME and WORK favorites. Each change is a copy of the favorite stamped with a
 * fresh last-modified time and a removed flag, merged into ROOT so that only that state is sent.
 * For HOME and WORK, the change is sent again with a time derived from the server's entry when the
 * reply differs from what was sent and holds its own HOME or WORK entry.
 */
package com.obsatro.navcloud.client;

import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.FavoriteState;
import com.obsatro.navcloud.client.domain.Location;

import java.util.UUID;

/**
 * Helper class to assist in the resolution of Favorites updates.
 *
 */
class FavoritesUpdateResolver {
    private final AuthenticatedSession session;
    private final NavCloudClient client;
    
    FavoritesUpdateResolver(AuthenticatedSession session, NavCloudClient client) {
        this.session = session;
        this.client = client;
    }
    
    Favorites updateFavorite(Favorite favorite) {
        Favorites favorites =
                getModifiedFavorites(favorite,
                                     getFavoriteTimestamp(favorite),
                                     FavoriteType.DEFAULT,
                                     false);
        // The session's reply is returned as it is, with no conflict check like the one made for
        // HOME and WORK.
        return session.setFavorites(favorites);
    }
    
    Favorites deleteFavorite(Favorite favorite) {
        Favorites favorites =
                getModifiedFavorites(favorite, getFavoriteTimestamp(favorite), FavoriteType.DEFAULT,
                                     true);
        return session.setFavorites(favorites);
    }
    
    Favorites updateHome(Favorite favorite) {
        return updateHome(favorite, false);
    }
    
    Favorites deleteHome() {
        // A placeholder with a random id stands in for the current HOME, so the deletion carries
        // no real favorite data; getModifiedFavorites marks it HOME and removed.
        Favorite favorite =
    
                Favorite.stateBuilder(UUID.randomUUID(), "deletedHome", 0, 0, new Location(0, 0))
                        .build()
                        .getValue();
        return updateHome(favorite, true);
    }
    
    Favorites updateWork(Favorite favorite) {
        return updateWork(favorite, false);
    }
    
    Favorites deleteWork() {
        Favorite favorite =
    
                Favorite.stateBuilder(UUID.randomUUID(), "deletedWork", 0, 0, new Location(0, 0))
                        .build()
                        .getValue();
        return updateWork(favorite, true);
    }
    
    private Favorites updateHome(Favorite favorite, boolean removed) {
        Favorites favoritesToSend =
                getModifiedFavorites(favorite,
                                     getFavoriteTimestamp(favorite),
                                     FavoriteType.HOME,
                                     removed);
        final Favorites favorites = session.setFavorites(favoritesToSend);
        // A reply that differs from what was sent is not enough: a resend happens only if the
        // reply also holds a HOME entry, and that entry's lastModified becomes the base for the
        // new timestamp.
        if (!favorites.equals(favoritesToSend) && null != favorites.getHomeElement()) {
            // The server returned a conflicting HOME, choose winner
            favoritesToSend =
                    setAndReturnWinner(favorite, favorites.getHomeElement().getValue(), FavoriteType.HOME,
                                       removed);
        }
        // Without a conflict the locally built collection is returned rather than the session's
        // reply; after a conflict it is the reply to the second send.
        return favoritesToSend;
    }
    
    private Favorites updateWork(Favorite favorite, boolean removed) {
        Favorites favoritesToSend =
                getModifiedFavorites(favorite,
                                     getFavoriteTimestamp(favorite),
                                     FavoriteType.WORK,
                                     removed);
        final Favorites favorites = session.setFavorites(favoritesToSend);
        if (!favorites.equals(favoritesToSend) && null != favorites.getWorkElement()) {
            // The server returned a conflicting WORK, choose winner
            favoritesToSend =
                    setAndReturnWinner(favorite, favorites.getWorkElement().getValue(), FavoriteType.WORK,
                                       removed);
        }
        return favoritesToSend;
    }
    
    private Favorites setAndReturnWinner(final Favorite favorite, final Favorite conflictedFavorite,
            final FavoriteType type, boolean removed) {
        // Sends the same change again, now stamped at least one past the competing entry's
        // lastModified so that the local edit is the newer one.
        return session.setFavorites(getModifiedFavorites(favorite,
                                                         getFavoriteTimestamp(conflictedFavorite),
                                                         type,
                                                         removed));
    }
    
    private Favorites getModifiedFavorites(final Favorite favorite,
        final long timestamp,
        final FavoriteType type,
        final boolean removed) {
        final Favorite.StateBuilder stateBuilder = favorite.copy();

        switch (type) {
        case HOME:
            stateBuilder.setHome();
            break;
        case WORK:
            stateBuilder.setWork();
            break;
        default:
            break;
        }
        
        FavoriteState modification = stateBuilder.setLastModified(timestamp).setRemoved(removed)
                .build();
        
        // ROOT has an empty element set, so the collection sent to the server is built from this
        // one state.
        return Favorites.ROOT.merge(modification);
    }
    
    private long getFavoriteTimestamp(Favorite favorite) {
        // Takes the later of the server clock and one past the favorite's own lastModified, so a
        // change always postdates the version it replaces. A server time of 1000 with lastModified
        // 1500 gives 1501, and a server time of 2000 gives 2000.
        return Math.max(client.retrieveServerTimestamp(), favorite.getLastModified() + 1);
    }
    
    private enum FavoriteType {
        DEFAULT, HOME, WORK
    }
}
