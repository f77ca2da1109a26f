/*
 * Builds the favorites list for a bound callback by merging the synchronized favorites with the
 * last known car position. Favorites arrive through favoritesUpdated and the car position through
 * greenrobot EventBus sticky events. Either path calls triggerUpdate, which rebuilds a fresh set
 * and pushes it to the callback.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.content.Context;
import android.content.res.Resources;

import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import nl.sylevia.commons.logging.Logger;

/**
 * {@link ViewModel} for the favorites list; combines the synchronized favorites
 * with the last known car position.
 */
class FavoritesViewModel
        extends ViewModelWithCloudSynchronization<FavoritesViewModel.Callback> {

    private final Resources mResources;
    /**
     * Null until the first favoritesUpdated call; until then only the car position, if one exists,
     * is shown.
     */
    private Set<FavoriteWrapper> mFavorites;
    private FavoritesViewModel.Callback mCallback;

    public FavoritesViewModel(final Context context) {
        super(context);
        mResources = context.getResources();
        Logger.d("FavoritesViewModel created");
    }

    @Override
    protected void onBind(final Callback callback) {
        // Stored before registering because registerSticky can call onEvent, and so triggerUpdate,
        // before it returns.
        this.mCallback = callback;
        mCallback.onBound();
        EventBus.getDefault().registerSticky(this);

        super.onBind(callback);
    }

    @Override
    protected void onUnbind() {
        EventBus.getDefault().unregister(this);
        super.onUnbind();
    }

    @Override
    public void favoritesUpdated(final Set<FavoriteWrapper> favorites) {
        this.mFavorites = favorites;
        triggerUpdate();
    }

    private void triggerUpdate() {
        // A new set is built each time, so adding the car position never changes the stored
        // favorites.
        Set<FavoriteWrapper> favoritesCombined = new HashSet<>();
        if (this.mFavorites != null) {
            favoritesCombined.addAll(mFavorites);
        }

        // Reads the current sticky value rather than taking it from an event, so a favorites
        // update also picks up the latest car position.
        LastKnownCarPositionWrapper wrapper = EventBus.getDefault()
                .getStickyEvent(LastKnownCarPositionWrapper.class);
        if (wrapper != null && wrapper.getCoordinates() != null) {
            favoritesCombined.add(new FavoriteWrapper(wrapper.getCoordinates(), wrapper.getAddress(),
                    wrapper.getLocalizedName(mResources)));
        }

        mCallback.showFavorites(favoritesCombined);
    }

    public void onEvent(final LastKnownCarPositionWrapper lastKnownCarPosition) {
        triggerUpdate();
    }

    interface Callback extends ViewModel.Callback {
        void showFavorites(Set<FavoriteWrapper> favorites);
    }
}
