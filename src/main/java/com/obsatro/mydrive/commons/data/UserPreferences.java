/*
 * Singleton over private shared preferences that holds the connectivity type to the head unit and
 * the privacy agreement text. Reads parse the stored enum name and fall back to WIFI when it is
 * missing or unknown. Writes go through apply, then each subscribed listener is called in turn on
 * the writing thread. The listener list is copy-on-write, so a listener may subscribe or
 * unsubscribe during a notification without breaking the loop.
 */
package com.obsatro.mydrive.commons.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsatro.mydrive.commons.CommonConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's settings, kept in the "UserPreferences" shared preferences: the connectivity type
 * of the link to the head unit and the privacy agreement. Listeners hear of every change.
 */
public final class UserPreferences {

    /**
     * How the phone links to the head unit.
     */
    public enum ConnectivityType {
        OFF,
        BLUETOOTH,
        WIFI
    }

    /**
     * Told when a user preference has changed.
     */
    public interface DataChangedListener {
        void dataChanged();
    }

    private static final String CONNECTIVITY_TYPE_KEY = "connectivityType";
    // The white-label (SDA2) build has no settings screen and links over Wi-Fi.
    private static final ConnectivityType DEFAULT_CONNECTIVITY_TYPE = ConnectivityType.WIFI;

    private static UserPreferences sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final List<DataChangedListener> mListeners = new CopyOnWriteArrayList<>();

    private UserPreferences(final Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(CommonConstants.USER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UserPreferences getInstance(final Context context) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // A different application context builds a new instance, which starts with no listeners.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new UserPreferences(appContext);
        }
        return sInstance;
    }

    public ConnectivityType getConnectivityType() {
        final String name = mPrefs.getString(CONNECTIVITY_TYPE_KEY, DEFAULT_CONNECTIVITY_TYPE.name());
        try {
            return ConnectivityType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return DEFAULT_CONNECTIVITY_TYPE;
        }
    }

    public void setConnectivityType(final ConnectivityType connectivityType) {
        // Writes and notifies only on a real change; setting the current value does not reach
        // listeners.
        if (connectivityType != getConnectivityType()) {
            // apply writes to disk in the background but updates the in-memory values at once, so
            // listeners calling getConnectivityType see the new type.
            mPrefs.edit().putString(CONNECTIVITY_TYPE_KEY, connectivityType.name()).apply();
            notifyListeners();
        }
    }

    public boolean isBluetoothEnabled() {
        return getConnectivityType() == ConnectivityType.BLUETOOTH;
    }

    public boolean isWifiEnabled() {
        return getConnectivityType() == ConnectivityType.WIFI;
    }

    public void setPrivacyAgreement(final String privacyAgreement) {
        mPrefs.edit().putString(CommonConstants.PRIVACY_AGREEMENT_KEY, privacyAgreement).apply();
        // Unlike the connectivity setter, this always notifies, even when the text is unchanged.
        notifyListeners();
    }

    public void subscribeForChanges(final DataChangedListener listener) {
        // A listener already subscribed (by equals) is not added again, so each is called once per
        // change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unsubscribeFromChanges(final DataChangedListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (final DataChangedListener listener : mListeners) {
            listener.dataChanged();
        }
    }
}
