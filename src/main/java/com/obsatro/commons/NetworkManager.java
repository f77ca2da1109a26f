package com.obsatro.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class NetworkManager.
 */
public class NetworkManager extends BroadcastReceiver {

    /**
     * The listener interface for receiving connectivityChanged events.
     * If you want your classes to be notified when a connectivity change event occurs,
     * implement this interface.
      */
    public interface IConnectivityChangedListener {

        /**
         * Called when the connectivity has been changed.
         */
        void onConnectivityChanged();
    }

    /** The m listeners. */
    private final List<IConnectivityChangedListener> mListeners;

    /** The m context. */
    private final Context mContext;

    /** The m connectivity manager. */
    private final ConnectivityManager mConnectivityManager;

    /**
     * Instantiates a new network manager.
     *
     * @param context the context
     */
    public NetworkManager(final Context context) {
        // Copy-on-write lets listeners register or unregister from inside onConnectivityChanged
        // without breaking the loop in broadcastConnectivityChanged.
        mListeners = new CopyOnWriteArrayList<>();

        mContext = context;
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered as soon as this object exists. Call release() exactly once,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        mContext.registerReceiver(this, intentFilter);

        mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Release.
     */
    public void release() {
        mContext.unregisterReceiver(this);
    }

    /**
     * Register.
     *
     * @param listener the listener
     */
    public void register(final IConnectivityChangedListener listener) {
        mListeners.add(listener);
    }

    /**
     * Unregister.
     *
     * @param listener the listener
     */
    public void unregister(final IConnectivityChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Broadcast connectivity changed.
     */
    protected void broadcastConnectivityChanged() {
        // Listeners are called one after another, in registration order, on the thread that
        // delivers onReceive. The loop walks a snapshot of the list.
        for (final IConnectivityChangedListener listener : mListeners) {
            listener.onConnectivityChanged();
        }
    }

    /**
     * Checks if is network connected.
     *
     * @return true, if is network connected
     */
    public boolean isNetworkConnected() {
        boolean isNetworkConnected;
        // getSystemService can return null. Without the service this reports no connection rather
        // than throwing.
        if (mConnectivityManager == null) {
            isNetworkConnected = false;
        } else {
            final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            isNetworkConnected = isNetworkAvailable(networkInfo);
        }
        return isNetworkConnected;
    }

    /**
     * Checks if is mobile network available.
     *
     * @return true, if is mobile network available
     */
    public boolean isMobileNetworkAvailable() {
        // Checks this network type by itself, whichever network is currently active.
        return isNetworkAvailable(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Checks if is WIFI network available.
     *
     * @return true, if is WIFI network available
     */
    public boolean isWifiNetworkAvailable() {
        return isNetworkAvailable(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Checks if is the network with the given type is available.
     *
     * @param type the type
     * @return true, if is network available
     */
    private boolean isNetworkAvailable(final int type) {
        boolean isNetworkAvailable;
        if (mConnectivityManager == null) {
            isNetworkAvailable = false;
        } else {
            final NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(type);
            isNetworkAvailable = isNetworkAvailable(networkInfo);
        }
        return isNetworkAvailable;
    }

    /**
     * Checks if is the network is available.
     *
     * @param info the info
     * @return true, if is network available
     */
    private boolean isNetworkAvailable(final NetworkInfo info) {
        // A network must be both available and connected. A null info, meaning no active network
        // or no such type, counts as unavailable.
        return info != null && info.isAvailable() && info.isConnected();
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The intent's extras are ignored. Listeners must query the is* methods to learn the new
        // state.
        broadcastConnectivityChanged();
    }

}
