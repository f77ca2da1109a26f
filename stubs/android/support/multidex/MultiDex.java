// Stand-in for android.support.multidex.MultiDex (Android support library multidex): on API 21 and later the
// platform loads every dex file itself (and on the JVM there are none), so installing has nothing to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
