// Stand-in for android.support.customtabs.CustomTabsClient (Android support library customtabs): the connection to
// a browser's custom tabs service. The first commit only names the type (ServiceConnectionCallback).
package android.support.customtabs;

public class CustomTabsClient {

    CustomTabsClient() {
    }
}
