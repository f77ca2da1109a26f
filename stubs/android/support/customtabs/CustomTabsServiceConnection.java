// Stand-in for android.support.customtabs.CustomTabsServiceConnection (Android support library customtabs): a
// ServiceConnection that hands the bound custom tabs service on as a CustomTabsClient.
package android.support.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        onCustomTabsServiceConnected(name, new CustomTabsClient(service));
    }

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);
}
