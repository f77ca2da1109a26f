// Stand-in for android.support.customtabs.CustomTabsClient (Android support library customtabs): the connection to
// a browser's custom tabs service.
package android.support.customtabs;

import android.os.IBinder;

public class CustomTabsClient {
    private final IBinder mService;

    CustomTabsClient(IBinder service) {
        mService = service;
    }

    /** A session with the browser's service, or null once that service is gone. */
    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return mService != null && mService.isBinderAlive() ? new CustomTabsSession(mService) : null;
    }
}
