/*
 * Mirrors one boolean login flag from the app's default shared preferences into a UserLoginState.
 * Preparing registers for preference changes and reads the flag once. After that, each change to
 * that key rebuilds the state, and shutdown forces a logged-out state before unregistering.
 */
package com.obsatro.mydrive.tomtomservices.datamodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obsatro.mydrive.commons.events.UserLoginState;
import com.obsatro.mydrive.commons.models.DataListener;
import com.obsatro.mydrive.commons.models.DataModel;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * This class registers for shared preference value changes, and notifies
 * observers when the user logs in or out.
 */
public class UserModel extends DataModel<UserLoginState> implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    public UserModel(final Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Other keys in the same preference file are ignored, and a missing value reads as false.
        if ("pref_navcloud_logged_in".equals(key)) {
            setStateAndPostIfChanged(new UserLoginState(sharedPreferences.getBoolean("pref_navcloud_logged_in", false)));
        }
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public UserLoginState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(final StickyEventBus stickyEventBus) {
        stickyEventBus.post(getCurrentState());
    }

    @Override
    protected void onPrepare(final DataListener.PreparedCallback callback) {
        // Registering before the first read means a change landing between the two steps still
        // reaches onSharedPreferenceChanged instead of being lost.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        setStateAndPostIfChanged(new UserLoginState(mSharedPreferences.getBoolean("pref_navcloud_logged_in", false)));

        callback.prepared();
    }

    @Override
    protected void onShutdown() {
        // Reports logged out while still registered, so observers see a logged-out state once the
        // model stops, whatever the stored flag says.
        setStateAndPostIfChanged(new UserLoginState(false));
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
}
