package com.obsatro.mydrive.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

/**
 * Keeps the connection to a browser's custom tabs service while an activity is started, and opens links in a
 * custom tab, or through the fallback when no browser offers custom tabs.
 */
public class CustomTabActivityHelper {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    /**
     * Non-null only after bindService returned true and before unbind.
     */
    private ServiceConnection mConnection;
    private CustomTabsSession mSession;

    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    /** Opens the uri in a custom tab when a browser serves them, else hands it to the fallback. */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
            CustomTabFallback fallback) {
        if (getCustomTabsPackage(activity) == null) {
            // With no fallback, the uri is not opened at all.
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(getCustomTabsPackage(activity));
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    private static String getCustomTabsPackage(Activity activity) {
        List<ResolveInfo> services = activity.getPackageManager()
                .queryIntentServices(new Intent(ACTION_CUSTOM_TABS_CONNECTION), 0);
        // The first service the package manager lists is used; null when no installed app offers
        // custom tabs.
        return services == null || services.isEmpty() ? null : services.get(0).serviceInfo.packageName;
    }

    public void bindCustomTabsService(Activity activity) {
        // Binds at most once; unbind must run before binding again.
        if (mConnection != null) {
            return;
        }
        String packageName = getCustomTabsPackage(activity);
        if (packageName == null) {
            return;
        }
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // No callback is passed, so navigation events from the tab are not reported.
                mSession = client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mSession = null;
            }
        };
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        if (!activity.bindService(intent, mConnection, Activity.BIND_AUTO_CREATE)) {
            // Cleared so unbind skips a connection that was never bound and a later call can try
            // again.
            mConnection = null;
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        // Must get the same activity that did the binding.
        activity.unbindService(mConnection);
        mConnection = null;
        mSession = null;
    }

    /** The session with the bound service; null while no service is connected. */
    public CustomTabsSession getSession() {
        return mSession;
    }

    /** Tells the browser the uri will likely be opened; false when no service is connected. */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        return mSession != null && mSession.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }
}
