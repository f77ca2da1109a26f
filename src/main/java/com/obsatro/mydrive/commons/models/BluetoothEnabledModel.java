/*
 * Tracks whether Bluetooth is switched on and publishes it as a BluetoothEnabledState on the
 * shared event bus. The base class registers for adapter state broadcasts and seeds the stored
 * state from getInitialState while preparing. Each later broadcast is turned into a new state in
 * onReceive. DataModel then keeps it only if it differs by equals, and posts it only once the
 * model is prepared. getState carries the bus's ProvideCurrentStateEvent annotation and returns
 * the stored state, not a fresh query.
 */
package com.obsatro.mydrive.commons.models;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obsatro.mydrive.commons.events.BluetoothEnabledState;
import com.obsatro.mydrive.communication.Communication;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * BluetoothEnabledModel fires BluetoothEnabledState events whenever the Bluetooth state
 * changes.
 */
public class BluetoothEnabledModel extends BroadcastReceiverModel<BluetoothEnabledState> {

    public BluetoothEnabledModel(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter result = new IntentFilter();
        result.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        boolean isEnabled = getNewEnabledState(intent);
        // Repeated broadcasts with the same on/off value compare equal, so they post nothing.
        setStateAndPostIfChanged(new BluetoothEnabledState(isEnabled));
    }

    private boolean getNewEnabledState(
        Intent intent
    ) {
        // A missing extra defaults to STATE_OFF. Intermediate values such as STATE_TURNING_ON also
        // give false, so only STATE_ON yields true.
        return intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) ==
            BluetoothAdapter.STATE_ON;
    }

    @Override
    protected BluetoothEnabledState getInitialState() {
        // The adapter is queried directly here because no broadcast has been received yet when the
        // model prepares.
        boolean isEnabled = new Communication().bluetoothUtils().isEnabled();
        return new BluetoothEnabledState(isEnabled);
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public BluetoothEnabledState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(StickyEventBus stickyEventBus) {
        // Posts the stored state as it is; it does not query the adapter again.
        stickyEventBus.post(getState());
    }
}
