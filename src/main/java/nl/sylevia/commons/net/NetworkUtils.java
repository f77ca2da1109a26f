package nl.sylevia.commons.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import nl.sylevia.commons.logging.Logger;

/** Utility class containing various functions related to (online) network status. */
public final class NetworkUtils {
    /** Do not instantiate this class. */
    private NetworkUtils() {
    }

    /** Check if a network connection of any kind is available. */
    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which is treated as not connected.
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        Logger.i("netInfo = " + netInfo);
        return (netInfo != null && netInfo.isConnected());
    }

    /** Check if a wifi connection is available. */
    public static boolean isWifiConnected(final Context context) {
        final ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // May be null on devices without wifi support, which counts as not connected.
        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
