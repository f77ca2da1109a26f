package nl.sylevia.commons.threading;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * An internal registry of classes and their respective {@link NamedQueue}.
 */
public class NamedQueueRegistry {
    /**
     * Each class maps to one queue, while several classes may share a queue. The map is not
     * synchronized, so registering and reading must not happen concurrently.
     */
    private final Map<Class<?>, NamedQueue> mQueueMap = Maps.newHashMap();
    /**
     * Registers the given {@link Class} in the internal {@link Map} for later use.
     * @param clazz The {@link Class} to register.
     * @param namedQueue The {@link NamedQueue} to register.
     */
    public void register(Class<?> clazz, NamedQueue namedQueue) {
        // Registering a class again replaces its earlier queue.
        mQueueMap.put(clazz, namedQueue);
    }

    /**
     * Allows access to a {@link NamedQueue} for the given {@link Class}.
     * @param clazz The {@link Class} to query for.
     * @return The {@link NamedQueue} for the {@link Class}.
     */
    public NamedQueue obtain(Class<?> clazz) {
        // Returns null for a class that was never registered.
        return mQueueMap.get(clazz);
    }

    /**
     * Allows access to all {@link Class}es for the given {@link NamedQueue}.
     * @param namedQueue The {@link NamedQueue} to get classes for.
     * @return The {@link Set} of {@link Class}es belonging to that {@link NamedQueue}.
     */
    public Set<Class<?>> getClassesForQueue(NamedQueue namedQueue) {
        Set<Class<?>> resultSet = Sets.newHashSet();
        for (Map.Entry<Class<?>, NamedQueue> entry : mQueueMap.entrySet()) {
            // NamedQueue does not override equals, so this matches by identity.
            if (entry.getValue().equals(namedQueue)) {
                resultSet.add(entry.getKey());
            }
        }
        return resultSet;
    }

    /**
     * Allows access to a {@link Set} of all {@link NamedQueue}s registered in the system.
     * @return All {@link NamedQueue}s registered in the system as a {@link Set}.
     */
    public Set<NamedQueue> getAllQueues() {
        // The set collapses a queue shared by several classes into one entry.
        Set<NamedQueue> returnSet = Sets.newHashSet();
        for (Map.Entry<Class<?>, NamedQueue> entry : mQueueMap.entrySet()) {
            returnSet.add(entry.getValue());
        }
        return returnSet;
    }

    /**
     * Removes all {@link NamedQueue}s registered so far.
     */
    public void clear() {
        // This only forgets the mappings; the queues themselves are not shut down.
        mQueueMap.clear();
    }
}
