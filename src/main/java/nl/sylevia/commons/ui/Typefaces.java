package nl.sylevia.commons.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * A cache for {@link Typeface}s backed by a {@link Hashtable}, to avoid creating multiple
 * instances of a {@link Typeface} for the same font.
 */
@Log(tag = "Typefaces")
public class Typefaces {

    /**
     * The font cache, a hashtable of our assets, key is a string path, e.g. fonts/myfont.ttf
     */
    private static Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * Returns the cached font or a new instance.
     *
     * @param context   the context
     * @param assetPath the path in /assets dir, e.g. fonts/awesomefont.ttf
     * @return the {@link Typeface} loaded, or null if it could not be loaded
     */
    public static Typeface get(Context context, String assetPath) {
        // Hashtable rejects null keys, so null is answered before the lookup.
        if (assetPath == null) {
            return null;
        }
        // Check and insert happen under one lock so concurrent callers never create two instances
        // for one path.
        synchronized (Typefaces.class) {
            // Failures are not cached, so a missing asset is retried and logged on every call.
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
                    cache.put(assetPath, t);
                    Logger.d("Loaded typeface '" + assetPath + "'");
                } catch (Exception e) {
                    Logger.w("Could not get typeface '" + assetPath + "': " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }

}
