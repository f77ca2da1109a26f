// Stand-in for android.support.customtabs.CustomTabsSession (Android support library customtabs): a session with a
// browser's custom tabs service, passed to CustomTabsIntent.Builder (null when there is none).
package android.support.customtabs;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

public final class CustomTabsSession {
    private final IBinder mService;

    CustomTabsSession(IBinder service) {
        mService = service;
    }

    /** Hints the browser that the url will likely be opened; false when its service is gone. */
    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return mService.isBinderAlive();
    }
}
