/*
 * Tracks whether Bluetooth or WiFi is enabled, whether the WiFi hotspot is on, the user's login
 * state, the connectivity preference and the PND connection state, and turns them into two
 * conditions: applink (the selected transport is enabled) and notification (a transport is
 * selected and the PND is connected). start reads the initial values, registers the listeners and
 * the event bus subscription, then evaluates once; each later change updates a field and evaluates
 * again. evaluate reports a condition to the callback only the first time it is computed, when it
 * flips, or after the connectivity type changed. ONESHOT instances cancel right after the first
 * evaluation, while KEEPRUNNING ones also listen to broadcasts until cancel.
 */
package com.obsatro.mydrive.applink;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.models.UserLoginStateModel;
import com.obsatro.mydrive.commons.models.WifiApControl;
import com.obsatro.mydrive.communication.Communication;

import java.util.List;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "ApplinkServiceLifecycleConditionChecker")
public class ApplinkServiceLifecycleConditionChecker implements UserPreferences.DataChangedListener, UserLoginStateModel.Callback {

    /**
     * Receives the decisions; evaluate invokes the start or stop pair first, then the notification
     * pair.
     */
    public interface BuildChainPreconditionsCallback {

        /**
         * Called when the applink conditions become met.
         */
        void shouldStartApplink();

        void shouldStopApplink();

        void shouldDisplayNotification();

        void shouldNotDisplayNotification();
    }

    /**
     * ONESHOT evaluates once in start and then cancels; KEEPRUNNING keeps listening until cancel
     * is called.
     */
    public enum Mode {
        ONESHOT, KEEPRUNNING
    }

    /**
     * Each constructed instance is added here, and cancel removes it.
     */
    private static final List<ApplinkServiceLifecycleConditionChecker> mInstances = Lists.newCopyOnWriteArrayList();

    /**
     * The last reported result; it is absent until the first evaluation, so that first result is
     * always passed to the callback.
     */
    private volatile Optional<Boolean> mApplinkConditionsMet = Optional.absent();
    private volatile Optional<Boolean> mNotificationConditionsMet = Optional.absent();

    private volatile boolean mBtEnabled = false;
    private volatile boolean mWifiEnabled = false;
    private boolean mUserLoggedIn = false;
    /**
     * initDefaultValues does not read this, so it stays ENABLED_NOT_CONNECTED until a
     * PndConnectionState event arrives.
     */
    private volatile PndConnectionState.ConnectionState mCurrentConnectionState = PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED;
    private volatile UserPreferences.ConnectivityType mConnectivityType = UserPreferences.ConnectivityType.OFF;
    /**
     * Set by handleConnectivityType and cleared at the end of every evaluate. It forces a report
     * even when the boolean is unchanged, for example when switching from Bluetooth to WiFi while
     * both are enabled.
     */
    private volatile boolean mConnectivityTypeChanged = false;

    /**
     * Only KEEPRUNNING registers mReceiver; this flag stops unregisterReceiver from being called
     * for a receiver that was never registered, which Android rejects with
     * IllegalArgumentException.
     */
    private volatile boolean mBroadcastReceiversRegistered = false;

    private UserLoginStateModel mUserLoginStateModel;

    private final BuildChainPreconditionsCallback mCallback;

    private final Context mContext;

    private final WifiApControl mWifiApControl;

    private final Mode mMode;

    private final boolean mConsiderWifi = true;

    /**
     * While this is true, the login check in both conditions passes whatever mUserLoggedIn holds.
     */
    private final boolean mLoginDisabled = true;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    public ApplinkServiceLifecycleConditionChecker(Context context, BuildChainPreconditionsCallback callback) {
        this(context, callback, Mode.KEEPRUNNING);
    }

    public ApplinkServiceLifecycleConditionChecker(Context context, BuildChainPreconditionsCallback callback, Mode launchMode) {
        Preconditions.checkArgument(callback != null);
        Preconditions.checkArgument(context != null);
        Preconditions.checkArgument(launchMode != null);
        Logger.v("Created");
        mUserLoginStateModel = new UserLoginStateModel();
        // The instance is added to mInstances in the constructor, not in start.
        mInstances.add(this);
        mCallback = callback;
        mContext = context;
        mMode = launchMode;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiApControl = new WifiApControl(wifiManager);
    }

    /**
     * Initial values are read before the first evaluate, so it works on real adapter and
     * preference states, not on the field defaults.
     */
    public void start() {
        mUserLoginStateModel.bind(this);
        initDefaultValues(mContext);
        subscribeBroadcastReceivers();
        StickyEventBusRegistry.get("ModelEventBus").register(this);

        // initial evaluation
        evaluate();
        if (mMode == Mode.ONESHOT) {
            cancel();
        }
    }

    private void initDefaultValues(Context context) {
        mConnectivityType = UserPreferences.getInstance(context).getConnectivityType();
        mBtEnabled = new Communication().bluetoothUtils().isEnabled();
        mWifiEnabled = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * The preference listener is added in both modes; in ONESHOT, cancel removes it again straight
     * after the first evaluation.
     */
    private void subscribeBroadcastReceivers() {
        if (mMode == Mode.KEEPRUNNING) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // used when app is running
            filter.addAction(WifiApControl.WIFI_AP_STATE_CHANGED_ACTION);

            mContext.registerReceiver(mReceiver, filter);
            mBroadcastReceiversRegistered = true;
        }
        UserPreferences.getInstance(mContext).subscribeForChanges(this);
    }

    /**
     * synchronized because it is reached from broadcasts, preference and login callbacks and
     * event-bus events. mConnectivityTypeChanged is cleared only after both checks have used it.
     */
    private synchronized void evaluate() {

        if (getAndUpdateApplinkConditionsChanged()) {
            broadcastNewApplinkCondition();
        }
        if (getAndUpdateNotificationConditionChanged()) {
            broadcastNewNotificationCondition();
        }
        mConnectivityTypeChanged = false;
    }

    private void broadcastNewNotificationCondition() {
        if (mNotificationConditionsMet.isPresent()) {
            if (mNotificationConditionsMet.get()) {
                mCallback.shouldDisplayNotification();
            } else {
                mCallback.shouldNotDisplayNotification();
            }
        }
    }

    private void broadcastNewApplinkCondition() {
        if (mApplinkConditionsMet.isPresent()) {
            if (mApplinkConditionsMet.get()) {
                mCallback.shouldStartApplink();
            } else {
                mCallback.shouldStopApplink();
            }
        }
    }

    /**
     * Stores the new value and returns true when it is the first one, when it differs from the
     * stored one, or when the connectivity type changed. Example: stored true, new true, type
     * switched, so true is reported again.
     */
    private boolean getAndUpdateNotificationConditionChanged() {
        boolean notificationConditionChanged = false;
        Optional<Boolean> newCondition = notificationConditionsMet();
        if (!newCondition.isPresent()) {
            Logger.v("Notification Condition is unchanged");
        } else if (!mNotificationConditionsMet.isPresent()) {
            Logger.v("First notification Condition calclated: %b", newCondition.get());
            notificationConditionChanged = true;
            mNotificationConditionsMet = newCondition;
        } else {
            Logger.v("Notification Condition is now %b", newCondition.get());
            notificationConditionChanged = mConnectivityTypeChanged || newCondition.get() != mNotificationConditionsMet.get();
            mNotificationConditionsMet = newCondition;
        }
        return notificationConditionChanged;
    }

    private boolean getAndUpdateApplinkConditionsChanged() {
        boolean applinkConditionChanged = false;
        Optional<Boolean> newCondition = applinkConditionsMet();
        if (!newCondition.isPresent()) {
            Logger.v("Applink Condition is unchanged");
            if (mMode == Mode.ONESHOT) {
                applinkConditionChanged = true;
                mApplinkConditionsMet = Optional.of(true);
            }
        } else if (!mApplinkConditionsMet.isPresent()) {
            Logger.v("First applink Condition calculated: %b", newCondition.get());
            applinkConditionChanged = true;
            mApplinkConditionsMet = newCondition;
        } else {
            Logger.v("Applink Condition is now %b", newCondition.get());
            applinkConditionChanged = mConnectivityTypeChanged || newCondition.get() != mApplinkConditionsMet.get();
            mApplinkConditionsMet = newCondition;
        }
        return applinkConditionChanged;
    }

    /**
     * Determines if the notification conditions are satisfied, i.e. a transport has been selected, the
     * user has logged in if required and the PND is connected.
     *
     * @return {@code true} if all conditions are satisfied, {@code false} otherwise
     */
    private Optional<Boolean> notificationConditionsMet() {
        // Example: type WIFI with state ENABLED_CONNECTED gives true; type OFF gives false
        // whatever the connection state.
        final boolean btOk = mConnectivityType == UserPreferences.ConnectivityType.BLUETOOTH;
        final boolean wifiOk = mConnectivityType == UserPreferences.ConnectivityType.WIFI;

        boolean loginOk = mLoginDisabled;
        if (!loginOk && mUserLoggedIn) {
            loginOk = true;
        }

        final boolean connectivityOk = mCurrentConnectionState == PndConnectionState.ConnectionState.ENABLED_CONNECTED;

        final boolean value = ((btOk || wifiOk) && loginOk && connectivityOk);
        return Optional.of(value);
    }

    /**
     * Determines if the applink conditions are satisfied, i.e. the selected transport is enabled and the
     * user has logged in if required.
     *
     * @return {@code true} if both conditions are satisfied, {@code false} otherwise
     */
    private Optional<Boolean> applinkConditionsMet() {
        // Example: Bluetooth selected with the adapter off gives false; WiFi selected with WiFi
        // off but the hotspot on gives true.
        boolean bluetoothOk = mBtEnabled && mConnectivityType == UserPreferences.ConnectivityType.BLUETOOTH;
        boolean wifiOk = (mWifiEnabled || mWifiApControl.isWifiApEnabled()) && mConsiderWifi && mConnectivityType == UserPreferences.ConnectivityType.WIFI;

        boolean loginOk = mLoginDisabled;
        if (!loginOk && mUserLoggedIn) {
            loginOk = true;
        }

        final boolean value = ((bluetoothOk || wifiOk) && loginOk);
        return Optional.of(value);
    }

    /**
     * Undoes start; start calls it in ONESHOT mode, and ApplinkService calls it from onDestroy.
     */
    public void cancel() {
        StickyEventBusRegistry.get("ModelEventBus").unregister(this);
        mInstances.remove(this);

        unsubscribeReceivers();

        mUserLoginStateModel.unbind();
    }

    private void unsubscribeReceivers() {
        if (mBroadcastReceiversRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mBroadcastReceiversRegistered = false;
        }

        UserPreferences.getInstance(mContext).unsubscribeFromChanges(this);
    }

    /**
     * Runs on any preference change; handleConnectivityType drops the call when the type is the
     * same.
     */
    @Override
    public void dataChanged() {
        UserPreferences.ConnectivityType connectivityType = UserPreferences.getInstance(mContext).getConnectivityType();
        handleConnectivityType(connectivityType);
    }

    @VisibleForTesting
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Only STATE_ON counts as enabled, so turning-on, turning-off or a missing extra count
            // as disabled.
            boolean enabled = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON;
            if (enabled != mBtEnabled) {
                Logger.d("bluetooth connection enabled changed to " + enabled);
                mBtEnabled = enabled;
                evaluate();
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Only WIFI_STATE_ENABLED counts; the enabling and disabling states count as disabled.
            boolean wifiStatus = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED) == WifiManager.WIFI_STATE_ENABLED;
            if (wifiStatus != mWifiEnabled) {
                Logger.d("WiFi connection enabled changed to " + wifiStatus);
                mWifiEnabled = wifiStatus;
                evaluate();
            }
        } else if (action.equals(WifiApControl.WIFI_AP_STATE_CHANGED_ACTION)) {
            // The hotspot state is read from WifiApControl, not from the intent, and evaluate runs
            // every time because applinkConditionsMet reads it directly.
            boolean isWifiApEnabled = mWifiApControl.isWifiApEnabled();
            Logger.d("WiFi AP connection enabled changed to " + isWifiApEnabled);
            evaluate();
        }
    }

    @VisibleForTesting
    public void handleConnectivityType(UserPreferences.ConnectivityType connectivityType) {
        // A type equal to the current one is ignored, so it neither sets the changed flag nor
        // evaluates.
        if (mConnectivityType != connectivityType) {
            Logger.d("user preference changed to " + connectivityType.ordinal());
            mConnectivityType = connectivityType;
            mConnectivityTypeChanged = true;
            evaluate();
        }
    }

    @Override
    public void onUserLoginStateChanged(boolean userLoggedIn) {
        if (mUserLoggedIn != userLoggedIn) {
            Logger.d("user logged in state changed to " + userLoggedIn);
            mUserLoggedIn = userLoggedIn;
            evaluate();
        }
    }

    @Override
    public void onBound() {

    }

    /**
     * Every event evaluates, even one with the same state; evaluate only reports when a condition
     * actually changes.
     */
    @Subscribe
    public void onConnectedStateChanged(PndConnectionState newConnectionState) {
        Logger.d("New PndConnectionState received: connected changed to %b", newConnectionState);
        mCurrentConnectionState = newConnectionState.getState();
        evaluate();
    }
}
