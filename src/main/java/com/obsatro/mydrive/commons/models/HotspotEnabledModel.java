/*
 * Tracks whether the Wi-Fi hotspot is enabled and publishes it as a HotspotEnabledState. The
 * hotspot state is read through WifiApControl, which uses reflection. Every hotspot state
 * broadcast triggers a fresh query instead of reading the intent's extras. The result goes through
 * DataModel's change check, so only real changes are posted, and only after prepare.
 */
package com.obsatro.mydrive.commons.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.obsatro.mydrive.commons.events.HotspotEnabledState;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * HotspotEnabledModel fires HotspotEnabledState events whenever the Hotspot state
 * changes.
 */
public class HotspotEnabledModel extends BroadcastReceiverModel<HotspotEnabledState> {

    private final WifiApControl mWifiApControl;

    public HotspotEnabledModel(Context context) {
        super(context);
        // getSystemService may return null. WifiApControl then reports false for every query
        // instead of failing.
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiApControl = new WifiApControl(wifiManager);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter result = new IntentFilter();
        // The action string is resolved by WifiApControl's static initializer, falling back to its
        // literal default if the hidden field cannot be read.
        result.addAction(WifiApControl.WIFI_AP_STATE_CHANGED_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

    private boolean isHotspotEnabled() {
        return mWifiApControl.isWifiApEnabled();
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // The intent's extras are ignored; the state is queried anew from WifiManager on each
        // broadcast.
        setStateAndPostIfChanged(new HotspotEnabledState(isHotspotEnabled()));
    }

    @Override
    protected HotspotEnabledState getInitialState() {
        // Uses the same query as onReceive, so the initial and later values come from one source.
        return new HotspotEnabledState(isHotspotEnabled());
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public HotspotEnabledState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(StickyEventBus stickyEventBus) {
        stickyEventBus.post(getState());
    }

}
