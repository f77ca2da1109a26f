/*
 * Tracks whether the device has a network connection and publishes it as a NetworkConnectionState.
 * Connectivity broadcasts only act as a trigger. Each one calls checkForCurrentState, which asks
 * NetworkUtils for the current status, logs it, and passes a new state through DataModel's change
 * check. Because checkForCurrentState is public, other code can force the same re-check without a
 * broadcast.
 */
package com.obsatro.mydrive.commons.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.obsatro.mydrive.commons.events.NetworkConnectionState;

import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.net.NetworkUtils;

/**
 * {@link NetworkConnectionModel} fires {@link NetworkConnectionState} events whenever the network connection state
 * changes. Otherwise it does nothing.
 */
public class NetworkConnectionModel extends BroadcastReceiverModel<NetworkConnectionState> {

    public NetworkConnectionModel(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter result = new IntentFilter();
        result.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // The broadcast's extras are not read; the current status is queried instead.
        checkForCurrentState();
    }

    private boolean getNewEnabledState() {
        return NetworkUtils.isNetworkConnected(getContext());
    }

    @Override
    protected NetworkConnectionState getInitialState() {
        // Reads the same NetworkUtils status as getNewEnabledState, but without logging.
        return new NetworkConnectionState(NetworkUtils.isNetworkConnected(getContext()));
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public NetworkConnectionState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(StickyEventBus stickyEventBus) {
        stickyEventBus.post(getState());
    }

    public void checkForCurrentState() {
        boolean isNetworkConnected = getNewEnabledState();
        // Logs on every check, even when the state is unchanged and nothing gets posted.
        Logger.i("Receive Android CONNECTION_CHANGED intent. Connected = " + isNetworkConnected);
        // Only a changed value is stored, and it is posted only once prepared. For example, two
        // broadcasts both reporting connected post at most once.
        setStateAndPostIfChanged(new NetworkConnectionState(isNetworkConnected));
    }

}
