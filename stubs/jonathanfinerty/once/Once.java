// Stand-in for jonathanfinerty.once.Once (the "Once" library): remembers, across runs, the tags of things that
// have been done, in the app's SharedPreferences.
package jonathanfinerty.once;

import android.content.Context;
import android.content.SharedPreferences;

public class Once {

    private static SharedPreferences sDone;

    private Once() {
    }

    public static void initialise(Context context) {
        sDone = context.getApplicationContext().getSharedPreferences("once.done", Context.MODE_PRIVATE);
    }

    /** Records that the tag was done now. */
    public static void markDone(String tag) {
        sDone.edit().putLong(tag, System.currentTimeMillis()).apply();
    }

    public static void clearDone(String tag) {
        sDone.edit().remove(tag).apply();
    }
}
