// Stand-in for android.support.customtabs.CustomTabsSession (Android support library customtabs): a session with a
// browser's custom tabs service, passed to CustomTabsIntent.Builder (null when there is none).
package android.support.customtabs;

public final class CustomTabsSession {

    CustomTabsSession() {
    }
}
