/*
 * Gathers three pieces of state from events on the model event bus: the device connection, network
 * availability and the user login. It turns them into Callback calls that drive the two status
 * tiles. A private ModelInput subscriber is registered on bind and unregistered on unbind. Each
 * handler stores its value under mStateMutex, then posts a refresh to the UI thread. The service
 * tile is refreshed only once all three values have arrived. The connect tile is refreshed only
 * when a device-connection event triggers the refresh.
 */
package com.obsatro.mydrive.gui.fragments.home;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.commons.models.ViewModel;

import java.util.Locale;

public class StatusViewModel extends ViewModel<StatusViewModel.Callback> {

    private static final long EXPIRES_SOON_DAYS = 30;

    private static final String TAG = StatusViewModel.class.getSimpleName();

    public interface Callback extends ViewModel.Callback {

        void displayBluetoothDisabled();
        void displayBluetoothNotConnected();
        void displayBluetoothConnected( final String connectedPndType );
        void displayUserNotLoggedIn();
        void noNetworkConnection();
    }

    /**
     * Absent means no event has been received yet, which is distinct from false; mPndConnected is
     * only ever checked for presence.
     */
    private Optional<Boolean> mPndConnected = Optional.absent();
    private Optional<Boolean> mNetworkConnectionAvailable = Optional.absent();
    private Optional<Boolean> mUserLoggedInOrAssociated = Optional.absent();

    /**
     * Handlers write the three Optionals and the UI-thread refresh reads them, and both hold this
     * lock.
     */
    private final Object mStateMutex = new Object();

    private final Context mContext;

    private StatusViewModel.Callback mCallback;

    private ModelInput mModelInput;

    public StatusViewModel( final Context context ) {
        mContext = context;
    }

    @Override
    protected void onBind( final StatusViewModel.Callback pCallback ) {
        // The callback is stored before subscribing, because any handler that fires afterwards
        // needs it.
        mCallback = pCallback;

        mModelInput = new ModelInput();
        getModelEventBus().register( mModelInput );

        mCallback.onBound();
    }

    @Override
    protected void onUnbind() {

        getModelEventBus().unregister( mModelInput );
        mModelInput = null;
    }

    private class ModelInput {

        @Subscribe
        public void handleNewPndConnectionState( final PndConnectionState state ) {

            synchronized( mStateMutex ) {
                // Only ENABLED_CONNECTED counts as connected; the handler then passes the whole
                // event on, so the connect tile is redrawn from it.
                mPndConnected = Optional.of(state.getState() == PndConnectionState.ConnectionState.ENABLED_CONNECTED);
            }

            // notify mCallback
            notifyUi( state );
        }

        @Subscribe
        public void handleNewUserState(final UserInfo state) {

            synchronized (mStateMutex) {
                mUserLoggedInOrAssociated = Optional.of(state.isLoggedIn());

            }
            // notify mCallback
            notifyUi();
        }

        @Subscribe
        public void networkConnectionStateChanged(final NetworkConnectionState newState) {

            synchronized (mStateMutex) {
                mNetworkConnectionAvailable = Optional.of(newState.isConnected());
            }

            // notify mCallback
            notifyUi();
        }
    }

    private void notifyUi() {
        // A null device state tells notifyUi to leave the connect tile unchanged.
        notifyUi( null );
    }

    private void notifyUi( final PndConnectionState pndState ) {

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // The lock is held for the whole refresh, so both tiles see one consistent
                // snapshot of the three values.
                synchronized (mStateMutex) {
                    processServicesTile();
                    processConnectTile(pndState);
                }
            }
        } );
    }

    protected void processConnectTile( final PndConnectionState pndState ) {

        // For example, a UserInfo event calls notifyUi(null), and the connect tile keeps whatever
        // it last showed.
        if (pndState != null) {
            displayConnectTileState(pndState);
        }
    }

    private void displayConnectTileState(final PndConnectionState pndState) {
        switch (pndState.getState()) {
            case ENABLED_CONNECTED:

                // A type such as "abc" is shown as "ABC"; a null type becomes an empty string.
                final String connectedPndType = pndState.getConnectedPndType();
                if (connectedPndType != null) {
                    mCallback.displayBluetoothConnected(connectedPndType.toUpperCase(Locale.US));
                } else {
                    mCallback.displayBluetoothConnected("");
                }

                break;

            case ENABLED_NOT_CONNECTED:
                mCallback.displayBluetoothNotConnected();
                break;

            // Every state other than the two enabled ones is shown as Bluetooth disabled.
            default:
                mCallback.displayBluetoothDisabled();
                break;

        }
    }

    protected void processServicesTile() {

        // For example, if the network and user events have arrived but no device event has, the
        // service tile is left untouched.
        if (allModelDataIsAvailable()) {
            displayServicesTileState();
        }
    }

    /**
     * The outcome follows from two flags. Logged in with no network calls noNetworkConnection.
     * Logged in with a network calls nothing. Not logged in with no network calls
     * noNetworkConnection. Not logged in with a network calls displayUserNotLoggedIn. The get
     * calls cannot fail, because processServicesTile runs this only when every value is present.
     */
    protected void displayServicesTileState() {

        // State machine
        if (mUserLoggedInOrAssociated.get()) { // user logged?
            if (!mNetworkConnectionAvailable.get()) { // network connection?
                mCallback.noNetworkConnection();
            }
        } else if (!mNetworkConnectionAvailable.get()) { // network connection?
            mCallback.noNetworkConnection();
        } else {
            mCallback.displayUserNotLoggedIn();
        }
    }

    private boolean allModelDataIsAvailable() {

        return mNetworkConnectionAvailable.isPresent() &&
               mUserLoggedInOrAssociated.isPresent() &&
               mPndConnected.isPresent();
    }

    private void noNetworkCallback() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mCallback.noNetworkConnection();
            }
        } );
    }
}
