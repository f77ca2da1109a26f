package nl.sylevia.commons.eventbus;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Registry of named {@link StickyEventBus} instances, created on first request.
 */
@Log(tag = "StickyEventBusRegistry")
public class StickyEventBusRegistry {

    /**
     * Holds one bus per name. The loader creates it on the first get for that name, and later
     * calls return the same instance.
     */
    private static LoadingCache<String, StickyEventBus> cache = CacheBuilder.newBuilder().build(createCacheLoader());

    /**
     * Loader that creates a new StickyEventBus for a name.
     *
     * @return The Cache Loader.
     */
    private static CacheLoader<String, StickyEventBus> createCacheLoader() {
        return new CacheLoader<String, StickyEventBus>() {
            @Override
            public StickyEventBus load(final String key) throws Exception {
                return new StickyEventBus(key);
            }
        };
    }

    private StickyEventBusRegistry() {

    }

    /**
     * The method to fetch a Sticky mEventBus with a certain name, if it doesn't exist will simply create a new one.
     *
     * @param name The name of the Sticky Event Bus to fetch.
     * @return The Sticky Event Bus
     */
    public static StickyEventBus get(final String name) {
        StickyEventBus result = null;
        try {
            result = cache.get(name);
        } catch (ExecutionException e) {
            // When loading fails, the warning is logged and null is returned, so callers must
            // handle a null bus.
            Logger.w(e, "Could not get EventBus from Cache");
        }
        return result;
    }

    /**
     * Method destroys the cache of sticky Event Bus instances.
     */
    public static void clear() {
        // Buses already handed out stay usable, but the next get for any name creates a new
        // instance rather than returning the one earlier callers hold.
        cache = CacheBuilder.newBuilder().build(createCacheLoader());
    }
}
