/*
 * Extends Guava's EventBus so that state is replayed when an object registers. register records
 * each object in a copy-on-write list. It then hands every other object's current states to the
 * newcomer and hands the newcomer's states to every other object. Replay does not go through the
 * bus: states are passed by reflection straight to matching Subscribe methods, on the registering
 * thread, before register returns. unregister removes the object from both the bus and the list,
 * so it stops providing and receiving replayed states.
 */
package nl.sylevia.commons.eventbus;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * An {@link EventBus} that knows the current state: an object registering on it receives at once,
 * in its {@link Subscribe} methods, the states the already registered objects give through their
 * {@link ProvideCurrentStateEvent} methods; and when an object with such methods registers, the
 * already registered subscribers receive its states.
 */
@Log(tag = "StickyEventBus")
public class StickyEventBus extends EventBus {

    /**
     * Marks a public no-argument method that returns the current state an object provides.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ProvideCurrentStateEvent {
    }

    /**
     * Registered objects in registration order, without duplicates. Copy-on-write lets the replay
     * loops iterate while other threads register or unregister.
     */
    private final CopyOnWriteArrayList<Object> mRegistered = new CopyOnWriteArrayList<>();

    public StickyEventBus(final String name) {
        super(name);
    }

    @Override
    public void register(final Object object) {
        // Both replay loops skip the object itself by identity, so it never receives its own
        // states.
        super.register(object);
        mRegistered.addIfAbsent(object);
        // Pull step: each other object's current states go to the newcomer's Subscribe methods.
        for (final Object producer : mRegistered) {
            if (producer != object) {
                for (final Object state : getCurrentStates(producer)) {
                    deliver(object, state);
                }
            }
        }
        // Push step: the newcomer's states go to every other registered object, whether it
        // registered as producer, subscriber or both.
        final List<Object> states = getCurrentStates(object);
        if (!states.isEmpty()) {
            for (final Object subscriber : mRegistered) {
                if (subscriber != object) {
                    for (final Object state : states) {
                        deliver(subscriber, state);
                    }
                }
            }
        }
    }

    @Override
    public void unregister(final Object object) {
        super.unregister(object);
        mRegistered.remove(object);
    }

    /**
     * Calls each annotated method that takes no parameters and collects the non-null results. A
     * method that throws yields null through invoke and so adds nothing.
     */
    private static List<Object> getCurrentStates(final Object producer) {
        final List<Object> states = new ArrayList<>();
        for (final Method method : findMethods(producer.getClass(), ProvideCurrentStateEvent.class)) {
            if (method.getParameterTypes().length == 0) {
                final Object state = invoke(producer, method);
                if (state != null) {
                    states.add(state);
                }
            }
        }
        return states;
    }

    private static void deliver(final Object subscriber, final Object state) {
        for (final Method method : findMethods(subscriber.getClass(), Subscribe.class)) {
            final Class<?>[] parameters = method.getParameterTypes();
            // The test is isInstance, so a method whose parameter is a supertype of the state also
            // receives it, and one state can reach several methods.
            if (parameters.length == 1 && parameters[0].isInstance(state)) {
                invoke(subscriber, method, state);
            }
        }
    }

    private static Object invoke(final Object target, final Method method, final Object... args) {
        try {
            // setAccessible allows non-public annotated methods to be called. Failures are logged
            // and give null, so one failing method does not stop the rest of the replay.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.e(e, "Cannot call %s", method);
        } catch (InvocationTargetException e) {
            Logger.e(e.getCause(), "Exception thrown by %s", method);
        }
        return null;
    }

    /** The methods of the class and its superclasses with the annotation, overridden ones once. */
    private static List<Method> findMethods(final Class<?> clazz,
                                            final Class<? extends java.lang.annotation.Annotation> annotation) {
        final List<Method> result = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        // Subclasses are searched first, so an annotated override is kept and the annotated
        // superclass method with the same name and parameters is skipped. Bridge methods are
        // excluded so a generic override is not found twice.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation) && !method.isBridge()
                        && seen.add(method.getName() + java.util.Arrays.toString(method.getParameterTypes()))) {
                    result.add(method);
                }
            }
        }
        return result;
    }
}
