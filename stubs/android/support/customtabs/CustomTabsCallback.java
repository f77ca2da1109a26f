// Stand-in for android.support.customtabs.CustomTabsCallback (Android support library customtabs): the navigation
// events of a custom tab; the code passes none.
package android.support.customtabs;

public class CustomTabsCallback {
}
