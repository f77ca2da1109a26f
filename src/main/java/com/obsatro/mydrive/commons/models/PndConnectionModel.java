/*
 * Combines events from the other models on the shared bus with the connectivity preference to
 * produce a PndConnectionState. onPrepare does not report prepared at once. It saves the callback,
 * reads the preference and registers an inner subscriber. The first handler that triggers a
 * recompute sets the state and then calls prepared(). Every handler changes the shared fields
 * under mStateMutex and, when a value changed, calls updateModelState. That method computes a new
 * state, stores it and posts it directly.
 */
package com.obsatro.mydrive.commons.models;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.R;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.BluetoothEnabledState;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.events.HelloProcedureCompleted;
import com.obsatro.mydrive.commons.events.HotspotEnabledState;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.events.WifiEnabledState;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * {@link PndConnectionModel} fires events whenever the connection state changes.
 * The connection state is derived from the connection, Bluetooth, Wi-Fi, hotspot and
 * UserPreferences updates.
 */
public class PndConnectionModel extends DataModel<PndConnectionState> {

    private final Context mContext;
    /**
     * A separate subscriber object receives the bus events and preference callbacks. onShutdown
     * unregisters it from the bus.
     */
    private final RequiredModelSubscriptions mSubscriptions = new RequiredModelSubscriptions();
    /**
     * Saved in onPrepare and invoked later by activateModelIfRequired, after the first state is
     * set.
     */
    private PreparedCallback mDataModelCallback;
    /**
     * The three Optionals start present, so allRequiredDataIsAvailable already holds before any
     * event arrives.
     */
    private Optional<Boolean> mIsConnected = Optional.of(false);
    private Optional<Boolean> mIsBtEnabled = Optional.of(false);
    private Optional<Boolean> mIsWifiEnabled = Optional.of(false);
    /**
     * Changes here only trigger a recompute; calculateNewState reads just the connection flag.
     */
    private boolean mIsHotspotEnabled = false;
    private Optional<String> mConnectedPndInfo = Optional.absent();
    private UserPreferences.ConnectivityType mConnectivityType = UserPreferences.ConnectivityType.OFF;
    private boolean mHelloProcedureCompleted = false;
    /**
     * Set after the stored prepared callback has run once, so the model is activated at most once.
     */
    private boolean mInitialized = false;
    private final Object mStateMutex = new Object();

    WifiApControl mWifiApControl;


    public PndConnectionModel(Context context) {
        mContext = context;
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiApControl = new WifiApControl(wifiManager);
    }

    @Override
    protected void onPrepare(PreparedCallback callback) {
        mDataModelCallback = callback;
        // The preference is read before subscribing, so dataChanged compares against a real value.
        mConnectivityType = UserPreferences.getInstance(mContext).getConnectivityType();
        UserPreferences.getInstance(mContext).subscribeForChanges(mSubscriptions);
        getEventBus().register(mSubscriptions);
    }

    @Override
    protected void onShutdown() {
        getEventBus().unregister(mSubscriptions);
    }

    private void updateModelState() {
        if (allRequiredDataIsAvailable()) {
            // The state must be set before activateModelIfRequired, because DataModel's prepared
            // check throws IllegalStateException while the state is null.
            setState(calculateNewState());
            activateModelIfRequired();
            // Posts on every call, even when setState kept an equal state. setState itself never
            // posts.
            postCurrentState(getEventBus());
        }
    }

    private void activateModelIfRequired() {
        if (!mInitialized) {
            // Runs DataListener's callback, which registers this model on the bus, runs the
            // null-state check and marks the model prepared.
            mDataModelCallback.prepared();
            mInitialized = true;
        }
    }

    private boolean allRequiredDataIsAvailable() {
        return mIsConnected.isPresent() && mIsBtEnabled.isPresent() && mIsWifiEnabled.isPresent();
    }

    /**
     * Example: connected false gives ENABLED_NOT_CONNECTED. Connected true gives ENABLED_CONNECTED
     * plus a string resource from the context.
     */
    private PndConnectionState calculateNewState() {
        if (!mIsConnected.get()) {
            return new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED);
        } else {
            return new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_CONNECTED, mContext.getString(R.string.tt_mobile_title_about_tutorial));
        }
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public PndConnectionState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(StickyEventBus stickyEventBus) {
        stickyEventBus.post(getState());
    }

    /**
     * Class that holds the required subscriptions for the {@link PndConnectionModel}.
     * Listens to:
     * - preferences data changes
     * - connected state changes
     * - bt, wifi and hotspot enabled state changes
     * - hello procedure completion
     */
    private class RequiredModelSubscriptions implements UserPreferences.DataChangedListener {
        @Subscribe
        public void onConnectedChanged(ConnectedState event) {
            Boolean newConnectedState = event.isConnected();
            synchronized (mStateMutex) {
                if (!mIsConnected.isPresent() ||
                    mIsConnected.get() != newConnectedState) {
                    mIsConnected = Optional.of(newConnectedState);
                    // A disconnect clears the hello flag, so the next HelloProcedureCompleted
                    // event with completed true counts as a change.
                    if (!newConnectedState) {
                        mHelloProcedureCompleted = false;
                    }
                    // Since mIsConnected starts as false, a first event that also reports false
                    // ends at the check above and never reaches this call.
                    updateModelState();
                }
            }
        }

        @Subscribe
        public void onBluetoothEnabledChanged(BluetoothEnabledState newState) {
            Boolean newEnabledState = newState.isEnabled();
            synchronized (mStateMutex) {
                // Before activation, any Bluetooth event passes even if its value is unchanged. So
                // the first one, even reporting false, computes a state and activates the model.
                if (!mInitialized || !mIsBtEnabled.isPresent() ||
                    mIsBtEnabled.get() != newEnabledState) {
                    mIsBtEnabled = Optional.of(newEnabledState);
                    updateModelState();
                }
            }
        }

        @Subscribe
        public void onWifiEnabledChanged(WifiEnabledState newState) {
            Boolean newEnabledState = newState.isEnabled();
            synchronized (mStateMutex) {
                // Same rule as Bluetooth: before activation, any Wi-Fi event triggers
                // updateModelState.
                if (!mInitialized || !mIsWifiEnabled.isPresent() ||
                    mIsWifiEnabled.get() != newEnabledState) {
                    mIsWifiEnabled = Optional.of(newEnabledState);
                    updateModelState();
                }
            }
        }

        @Subscribe
        public void onHotspotEnabledChanged(HotspotEnabledState newState) {
            Boolean newEnabledState = newState.isEnabled();
            synchronized (mStateMutex) {
                // Unlike the Bluetooth and Wi-Fi handlers, there is no activation bypass, so only
                // real changes trigger a recompute.
                if (mIsHotspotEnabled != newEnabledState) {
                    mIsHotspotEnabled = newEnabledState;
                    updateModelState();
                }
            }
        }

        @Subscribe
        public void onHelloProcedureCompleted(HelloProcedureCompleted completed) {
            synchronized (mStateMutex) {
                // When no device info is stored, the event passes even if the completion flag is
                // unchanged. So repeated false events keep recomputing.
                if (!mConnectedPndInfo.isPresent() ||
                    (completed.isCompleted() != mHelloProcedureCompleted)) {
                    mHelloProcedureCompleted = completed.isCompleted();
                    if (completed.isCompleted()) {
                        // The device name Optional is stored as given and may itself be absent.
                        mConnectedPndInfo = completed.getConnectedDeviceName();
                    } else {
                        mConnectedPndInfo = Optional.absent();
                    }
                    updateModelState();
                }
            }
        }

        @Override
        public void dataChanged() {
            // The preference is read outside the lock; only the compare and store are guarded.
            UserPreferences.ConnectivityType connectivityType = UserPreferences.getInstance(mContext).getConnectivityType();
            synchronized (mStateMutex) {
                if (mConnectivityType != connectivityType) {
                    mConnectivityType = connectivityType;
                    updateModelState();
                }
            }
        }
    }

}
