/*
 * Tracks whether Wi-Fi is switched on and publishes it as a WifiEnabledState. The base class
 * registers for Wi-Fi state broadcasts and seeds the state from WifiManager while preparing. Each
 * broadcast's state extra is mapped to a boolean. DataModel's change check stores and posts only
 * new values, and posts only once the model is prepared. getState returns the stored value for the
 * bus's current-state lookup.
 */
package com.obsatro.mydrive.commons.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.obsatro.mydrive.commons.events.WifiEnabledState;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * WifiEnabledModel fires WifiEnabledState events whenever the Wi-Fi state
 * changes.
 */
public class WifiEnabledModel extends BroadcastReceiverModel<WifiEnabledState> {

    public WifiEnabledModel(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter result = new IntentFilter();
        result.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        boolean isEnabled = getNewEnabledState(intent);
        // Repeated ENABLED broadcasts compare equal to the stored state, so none of them is posted
        // again.
        setStateAndPostIfChanged(new WifiEnabledState(isEnabled));
    }

    private boolean getNewEnabledState(
        Intent intent
    ) {
        // A missing extra defaults to WIFI_STATE_DISABLED. ENABLING, DISABLING and UNKNOWN also
        // give false; only WIFI_STATE_ENABLED yields true.
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED) ==
            WifiManager.WIFI_STATE_ENABLED;
    }

    @Override
    protected WifiEnabledState getInitialState() {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager counts as Wi-Fi off instead of throwing.
        boolean isEnabled = wifiManager != null && wifiManager.isWifiEnabled();
        return new WifiEnabledState(isEnabled);
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public WifiEnabledState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(StickyEventBus stickyEventBus) {
        stickyEventBus.post(getState());
    }

}
