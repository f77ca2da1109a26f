package com.obsatro.navcloud.client;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Listener interface for receiving notifications of updates to the NavCloud session.
 */
@ParametersAreNonnullByDefault
public interface FeedListener {
    
    /**
     * Invoked when the feed is cancelled.
     *
     * @param session the session whose feed was cancelled
     */
    void onFeedCancelled(AuthenticatedSession session);

    /**
     * Invoked when the ActiveRoute changes.
     *
     * @param session        the session for which the active route has changed
     * @param newActiveRoute The new active route. See {@link ActiveRoute New active route}
     */
    void onActiveRouteChanged(AuthenticatedSession session, ActiveRoute newActiveRoute);
    
    /**
     * Invoked when the Favorites change.
     *
     * @param session      the session for which the favorites have changed
     * @param newFavorites The new favorites. See {@link Favorites New favorites}
     */
    void onFavoritesChanged(AuthenticatedSession session, Favorites newFavorites);
    
    /**
     * Invoked when the Tracks change.
     *
     * @param session   the session for which the tracks have changed
     * @param newTracks The new tracks. See {@link Tracks New tracks}
     */
    void onTracksChanged(AuthenticatedSession session, Tracks newTracks);
    
    /**
     * Invoked when the POIs change.
     *
     * @param session - the session for which the pois have changed
     * @param newPOIs the new POIs. See {@link POIs New POIs}
     */
    void onPOIsChanged(AuthenticatedSession session, POIs newPOIs);
    
    /**
     * A convenience implementation of all methods in {@link FeedListener} that does nothing.
     *
     */
    class Base implements FeedListener {
        /**
         * Protected, so Base is used by subclassing and overriding only the callbacks needed.
         */
        protected Base() {
        }
        
        /**
         * Every callback in Base is empty. An event is ignored unless a subclass overrides its
         * method.
         */
        @Override
        public void onFeedCancelled(AuthenticatedSession session) {
        }
        
        @Override
        public void onActiveRouteChanged(AuthenticatedSession session,
                                  ActiveRoute newActiveRoute) {
        }
        
        @Override
        public void onFavoritesChanged(AuthenticatedSession session, Favorites newFavorites) {
        }
        
        @Override
        public void onTracksChanged(AuthenticatedSession session, Tracks newTracks) {
        }
        
        @Override
        public void onPOIsChanged(AuthenticatedSession session, POIs newPOIs) {
        }
        
    }
    
}
