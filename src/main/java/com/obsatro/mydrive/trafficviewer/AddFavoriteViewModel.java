package com.obsatro.mydrive.trafficviewer;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

import java.util.Set;

public class AddFavoriteViewModel extends ViewModelWithCloudSynchronization<AddFavoriteViewModel.Callback> {

    //region BasicCallback

    /**
     * Callback interface of the view-model.
     */
    public interface Callback extends ViewModel.Callback {

        void onFavoritesUpdated(Set<FavoriteWrapper> favorites);

        void onErrorOccurred(final Exception ex, CloudSynchronizationManager.SynchronizationListener.ErrorSource errorSource);
    }

    /**
     * Set only in onBind and never cleared here, so the forwarding methods below expect a bound
     * model.
     */
    private AddFavoriteViewModel.Callback mCallback;
    //endregion

    /**
     * Constructor.
     *
     * @param context the application context
     */
    public AddFavoriteViewModel(Context context) {
        super(context);
    }

    @Override
    protected void onBind(Callback callback) {
        // Stored before onBound and super.onBind, so any callback they trigger can already reach
        // it.
        mCallback = callback;
        mCallback.onBound();
        super.onBind(callback);
    }

    @Override
    public void favoritesUpdated(Set<FavoriteWrapper> favorites) {
        // The base class handles the update first, and the UI is told afterwards.
        super.favoritesUpdated(favorites);
        mCallback.onFavoritesUpdated(favorites);
    }

    @Override
    public void errorOccurred(Exception ex, CloudSynchronizationManager.SynchronizationListener.ErrorSource errorSource) {
        super.errorOccurred(ex, errorSource);
        mCallback.onErrorOccurred(ex, errorSource);
    }

    /**
     * Creates new favorite.
     * @param coordinates coordinates of new favorite
     * @param address address of new favorite, may be null
     * @param name name of new favorite
     * @return Favorite wrapper
     */
    public FavoriteWrapper addNewFavorite(Coordinates coordinates, @Nullable String address, String name) {
        // Always creates a REGULAR favorite. Home and work favorites go through setHomeFavorite
        // and setWorkFavorite instead.
        return getSynchronizationManager()
                .addFavorite(CloudSynchronizationManager.FavoriteType.REGULAR, coordinates, address, name);

    }
}
