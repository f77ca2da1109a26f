package com.obsatro.mydrive.trafficviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.contact.ContactAddress;
import com.obsatro.mydrive.commons.contact.ContactsManager;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.trafficviewer.gui.SyncCloudToast;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

import java.util.Date;
import java.util.Set;

import nl.sylevia.commons.logging.Logger;

/**
 * View model for main mvvm part of application.
 */
public class MapViewModel extends ViewModelWithCloudSynchronization<MapViewModel.Callback> implements
        CloudSynchronizationManager.SynchronizationListener {

    private static final String TAG = MapViewModel.class.getCanonicalName();

    protected Callback mCallback;
    private final ModelSubscriptions mModelSubscriptions = new ModelSubscriptions();
    /**
     * Absent means no event has arrived since the last bind or unbind. Both flags are reset in
     * onBind and onUnbind.
     */
    protected Optional<Boolean> mNetworkConnectionAvailable = Optional.absent();
    protected Optional<Boolean> mUserLoggedIn = Optional.absent();
    /**
     * Guards the two state flags and the UI dispatch in notifyUi.
     */
    protected final Object mStateMutex = new Object();

    /**
     * Possible causes the callback is invoked
     */
    private enum CallbackCause {
        NETWORK_CONNECTION_OK,
        NETWORK_NO_CONNECTION,
        USER_NOT_LOGGED_IN
    }

    /**
     * Constructor
     *
     * @param context the application context
     */
    public MapViewModel(final Context context) {
        super(context);
    }

    @Override
    public void destinationUpdated(Optional<Coordinates> coordinates, Optional<Date> destinationTimeStamp, @Nullable String address) {
        // Only the coordinates and the address are forwarded; the timestamp is dropped.
        mCallback.updateDestination(coordinates, address);
    }

    @Override
    public void favoritesUpdated(Set<FavoriteWrapper> favorites) {
        mCallback.updateFavorites(favorites);
    }

    @Override
    public void errorOccurred(Exception ex, CloudSynchronizationManager.SynchronizationListener.ErrorSource errorSource) {
        mCallback.reportError(ex, errorSource);
    }

    @Override
    protected void onBind(final Callback callback) {
        // Callback and state are set before subscribing, so events arriving right after
        // subscription find a callback and fresh state.
        mCallback = callback;
        mNetworkConnectionAvailable = Optional.absent();
        mUserLoggedIn = Optional.absent();
        getModelEventBus().register(mModelSubscriptions);
        callback.onBound();
        super.onBind(callback);
    }

    @Override
    protected void onUnbind() {
        // Unsubscribing first stops events from refilling the flags after they are reset. Guava's
        // EventBus throws IllegalArgumentException for an object that was never registered, so
        // this must follow onBind.
        getModelEventBus().unregister(mModelSubscriptions);
        mNetworkConnectionAvailable = Optional.absent();
        mUserLoggedIn = Optional.absent();
        super.onUnbind();
    }

    public void exitFromSearchMode() {
        mCallback.exitFromSearchMode();
    }

    /**
     * A separate subscriber object, so only these methods are registered with the model event bus.
     */
    private class ModelSubscriptions {

        @Subscribe
        public void networkConnectionStateChanged(final NetworkConnectionState newState) {
            synchronized (mStateMutex) {
                mNetworkConnectionAvailable =
                        Optional.of(newState.isConnected());
            }
            // Every event notifies the UI, even when the connection state has not changed.
            if (!mNetworkConnectionAvailable.get()) {
                notifyUi(CallbackCause.NETWORK_NO_CONNECTION);
            } else {
                notifyUi(CallbackCause.NETWORK_CONNECTION_OK);
            }
        }

        @Subscribe
        public void userStateChanged(final UserInfo newUserState) {
            synchronized (mStateMutex) {
                mUserLoggedIn = Optional.of(newUserState.isLoggedIn());
            }
            // Only logging out reaches the UI. A login event just updates the flag.
            if (!newUserState.isLoggedIn()) {
                notifyUi(CallbackCause.USER_NOT_LOGGED_IN);
            }
        }
    }

    protected void notifyUi(final CallbackCause cause) {
        // The callbacks are invoked on the UI thread while holding mStateMutex.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mStateMutex) {
                    switch (cause) {
                        case NETWORK_CONNECTION_OK:
                            mCallback.showMap();
                            break;
                        case USER_NOT_LOGGED_IN:
                            mCallback.userNotLoggedIn();
                            break;
                        case NETWORK_NO_CONNECTION:
                        // Any cause without its own case falls back to the no-connection warning.
                        default:
                            mCallback.noNetworkConnection();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Share destination with other apps (using built-in share destination Android mechanism)
     *
     * @param coordinate destination coordinate
     * @param routeAddress destination address
     */
    public void shareDestination(Coordinates coordinate, String routeAddress) {
        String uriString;
        Log.d(TAG, "shareDestination: coordinate: " + coordinate + ", address: " + routeAddress);
        // Without an address, the coordinates become the query: lat 52.37 and lon 4.89 give
        // "geo:0,0?q=52.37,4.89". With an address, the coordinates become the geo point and the
        // URI-encoded address the query, so "Main St 1" becomes "Main%20St%201".
        if (routeAddress == null) {
            uriString = "geo:0,0?q=" + coordinate.getLat() + "," + coordinate.getLon();
        } else {
            uriString = "geo:" + coordinate.getLat() + ","
                    + coordinate.getLon() + "?q=" + Uri.encode(routeAddress);
        }
        Log.d(TAG, "shareDestination: uriString: " + uriString);

        // share to navigation
        Intent intent = new Intent(
                android.content.Intent.ACTION_VIEW,
                Uri.parse(uriString));

        // ACTION_VIEW with a geo URI lets an installed app that handles such URIs open the
        // location.
        getContext().startActivity(intent);
    }

    /**
     * Sends destination to the user's cloud data.
     *
     * @param coordinate a selected destination
     * @param destinationAddress destination address
     */
    public void sendDestination(final Coordinates coordinate, @Nullable final String destinationAddress) {
        // Prepared before the synchronization is started.
        SyncCloudToast.readyForToast();
        NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(getContext());
        if (!navCloudHelper.isLoggedIn()) {
            // the destination is synchronized regardless of the login state
        }
        Logger.d("sendDestinationToNavCloud: coordinate: " + coordinate);
        getSynchronizationManager().syncDestinationFromApp(coordinate, destinationAddress, null);
    }

    /**
     * Sets and returns a new home location. If a home location has been already set, it is updated.
     * @param coordinate the new location
     * @param addressString new location address
     * @return Favorite wrapper of the location
     */
    public FavoriteWrapper sendNewHomeLocationToCloud(final Coordinates coordinate, @Nullable final String addressString) {
        Log.d(TAG, "sendNewHomeLocationToNavCloud: coordinate: " + coordinate);
        // Replacing an existing home location is left to setHomeFavorite. This method only logs
        // and delegates.
        return getSynchronizationManager().setHomeFavorite(coordinate, addressString);
    }

    /**
     * Sets and returns a new work location. If a work location has been already set, it is updated.
     * @param coordinates the new location
     * @param addressString new location address
     * @return Favorite wrapper of the location
     */
    public FavoriteWrapper sendNewWorkLocationToCloud(final Coordinates coordinates, @Nullable final String addressString) {
        Log.d(TAG, "sendNewWorkLocationToNavCloud: coordinate: " + coordinates);
        return getSynchronizationManager().setWorkFavorite(coordinates, addressString);
    }

    /**
     * Updates {@link android.provider.ContactsContract.CommonDataKinds.StructuredPostal}
     * with the given contact address.
     *
     * @param addressId id of structured postal which needs to be updated
     * @param newAddress contact address with data to be updated
     */
    public void updateContactAddress(long addressId, ContactAddress newAddress) {
        // A new ContactsManager is built over the content resolver on each call.
        ContactsManager cm = new ContactsManager(getContext().getContentResolver());
        cm.editContactAddress(addressId, newAddress);
    }

    /**
     * Reset the marker (and perform further action like zoom in) after drag of marker pin.
     * @param markerPosition a location where marker was moved
     */
    public void resetMarker(Bundle markerPosition) {
        mCallback.resetMarker(markerPosition);
    }

    /**
     * Add favorite
     *
     * @param coordinates coordinates of the new favorite
     * @param address address of the new favorite
     * @param selectedLocation position of marker on map
     */
    public void startAddingFavorite(Coordinates coordinates, String address, Bundle selectedLocation) {
        mCallback.startAddFavoriteFragment(coordinates, address, selectedLocation);
    }

    /**
     * Removes favorite from cloud app.
     *
     * @param favoriteWrapper Favorite wrapper of the location
     */
    public void removeFavorite(final FavoriteWrapper favoriteWrapper) {
        getSynchronizationManager().removeFavorite(favoriteWrapper);
    }

    /**
     * Updates stored favorite with a new address
     *
     * @param favoriteWrapper Favorite wrapper of the location to update
     * @param formattedAddress the new address
     */
    public void updateFavoriteAddress(FavoriteWrapper favoriteWrapper, String formattedAddress) {
        // Only the wrapper's coordinates are handed to the manager, not the wrapper itself.
        getSynchronizationManager().updateFavoriteAddress(favoriteWrapper.getCoordinates(), formattedAddress);
    }

    /**
     * @return true when home location is present
     */
    public boolean isHomeLocationPresent() {
        // Read from the synchronization manager on each call and not cached here.
        return getSynchronizationManager().getHomeFavorite().isPresent();
    }

    /**
     * @return true when work location is present
     */
    public boolean isWorkLocationPresent() {
        return getSynchronizationManager().getWorkFavorite().isPresent();
    }

    public void balloonActionSelected() {
        mCallback.closeBalloons();
    }

    //region BasicCallback
    /**
     * Basic callback interface completed with application specific behaviors.
     */
    public interface Callback extends ViewModel.Callback {
        /**
         * Update the destination position and marker position on the map. Current marker will be cleared.
         *
         * @param coordinates if missing the location will be cleared.
         * @param destinationAddress to be shown under marker
         */
        void updateDestination(Optional<Coordinates> coordinates, @Nullable String destinationAddress);

        /**
         * Shows map on the UI.
         */
        void showMap();

        /**
         * User state change callback.
         */
        void userNotLoggedIn();

        /**
         * UI should make a popup for warning about not having a network connection.
         */
        void noNetworkConnection();

        /**
         * Exit from search mode
         */
        void exitFromSearchMode();

        /**
         * Update favorites on the map.
         *
         * @param favorites all favorites
         */
        void updateFavorites(Set<FavoriteWrapper> favorites);

        /**
         * Receives synchronization errors unchanged from errorOccurred.
         */
        void reportError(Exception ex, CloudSynchronizationManager.SynchronizationListener.ErrorSource errorSource);

        /**
         * Update marker position on the map.
         * @param position position of the marker
         */
        void resetMarker(Bundle position);

        /**
         * Add favorite
         *
         * @param coordinates coordinates of the new favorite
         * @param address address of the new favorite
         * @param selectedLocation position of marker on map
         */
        void startAddFavoriteFragment(Coordinates coordinates, String address, Bundle selectedLocation);

        /**
         * Invoked from balloonActionSelected.
         */
        void closeBalloons();
    }
    //endregion
}
