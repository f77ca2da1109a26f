/*
 * Wires and runs components. Components are instantiated when they are registered. start then
 * repeatedly picks one whose consumed services are available, injects those services, calls its
 * Activate methods and publishes its Produces fields as new services, which can let other
 * components start. All services sit in one list that getService and the Many views search at the
 * moment they are used. A failed start deactivates whatever was already activated. shutDown
 * deactivates in reverse activation order, removes the services those components produced, and
 * then runs the shutdown hooks.
 */
package nl.sylevia.commons.service;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;

/**
 * Container of services and of the {@link Component}s that consume and produce them.
 * <p/>
 * Services are registered as instances ({@link #register(Class, Object, int)}) or produced by
 * components ({@link Produces} fields, read once the component is activated). {@link #start()}
 * activates the components in dependency order: a component is activated once every type it
 * {@link Consumes} is available and all components producing that type are active; its
 * {@link Consumes} fields are then filled with the service of the highest priority, a
 * {@link Many} field with all services of its type, and its {@link Activate} method is called.
 * Among the components that can start, the one producing with the highest priority goes first,
 * then the one registered first. {@link #shutDown()} calls the {@link Deactivate} methods in the
 * reverse order and then runs the shutdown hooks. Failures are {@link ComponentException}s; during
 * {@link #start()} they go to the registered {@link Thread.UncaughtExceptionHandler}, if any.
 */
@Log(tag = "Container")
public class Container {

    /**
     * Copy-on-write, so deactivateAll can remove entries while iterating and Many views can
     * iterate while services are added.
     */
    private final List<ServiceInstance> mServices = new CopyOnWriteArrayList<>();
    private final List<Object> mComponents = new ArrayList<>();
    /**
     * Activation order, guarded by its own lock; deactivateAll walks it backwards.
     */
    private final List<Object> mActiveComponents = new ArrayList<>();
    private final List<Runnable> mShutdownHooks = new ArrayList<>();

    public Container() {
    }

    /**
     * Registers a component class; it is instantiated through its no-argument constructor.
     */
    public void register(final Class<?> componentClass) {
        // getConstructor finds public constructors only, so the no-argument constructor must be
        // public. If the constructor throws, its own exception is reported as the cause.
        if (componentClass.getAnnotation(Component.class) == null) {
            throw new ComponentException(componentClass.getName() + " is not a @Component");
        }
        try {
            mComponents.add(componentClass.getConstructor().newInstance());
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new ComponentException("Cannot instantiate " + componentClass.getName(), e);
        } catch (InvocationTargetException e) {
            throw new ComponentException("Constructor of " + componentClass.getName() + " failed",
                    e.getCause());
        }
    }

    /**
     * Registers an instance as the service of the given type.
     */
    public <T> void register(final Class<T> type, final T instance, final int priority) {
        // The type's name is used as the service name. The priority ranks this instance among
        // services of the same type in getService and in Many views.
        final ServiceInstance serviceInstance = new ServiceInstance(type.getName(), type, priority);
        serviceInstance.setService(instance);
        mServices.add(serviceInstance);
    }

    /**
     * @return the service of the given type with the highest priority, or null if there is none.
     */
    public <T> T getService(final Class<T> type) {
        // The first matching service becomes the candidate, and a later one replaces it when
        // isMatching accepts it against the candidate's priority. With no match it returns null,
        // and canStart treats null as "wait".
        ServiceInstance best = null;
        for (final ServiceInstance service : mServices) {
            if (best == null ? service.isMatching(type) : service.isMatching(type, best.getPriority())) {
                best = service;
            }
        }
        return best == null ? null : type.cast(best.getService());
    }

    public void addShutdownHook(final Runnable hook) {
        synchronized (mShutdownHooks) {
            mShutdownHooks.add(hook);
        }
    }

    /**
     * Wires and activates all registered components.
     */
    public void start() {
        try {
            // Works on a copy, so mComponents keeps every registered component. Each pass
            // activates exactly one component, whose products may let others start on the next
            // pass.
            final List<Object> waiting = new ArrayList<>(mComponents);
            while (!waiting.isEmpty()) {
                final Object next = nextStartable(waiting);
                if (next == null) {
                    // No waiting component can start. One case is two components that consume each
                    // other's products: each sees the other as a waiting producer, so neither ever
                    // becomes startable.
                    throw new ComponentException("Cannot satisfy the consumed services of " + names(waiting));
                }
                waiting.remove(next);
                activate(next);
            }
        } catch (ComponentException e) {
            Logger.e(e, "Starting the container failed");
            deactivateAll();
            // The handler is looked up after deactivation, so a handler produced by a component is
            // already gone, while one registered directly is still found. With no handler, the
            // exception is rethrown.
            final Thread.UncaughtExceptionHandler handler = getService(Thread.UncaughtExceptionHandler.class);
            if (handler == null) {
                throw e;
            }
            handler.uncaughtException(Thread.currentThread(), e);
        }
    }

    /**
     * Deactivates the active components in the reverse order of activation, then runs the
     * shutdown hooks.
     */
    public void shutDown() {
        deactivateAll();
        final List<Runnable> hooks;
        // Hooks are taken and cleared under the lock and run outside it, so each runs at most
        // once. Hooks added while they run are kept for a later shutDown. An exception from a hook
        // stops the remaining hooks.
        synchronized (mShutdownHooks) {
            hooks = new ArrayList<>(mShutdownHooks);
            mShutdownHooks.clear();
        }
        for (final Runnable hook : hooks) {
            hook.run();
        }
    }

    private Object nextStartable(final List<Object> waiting) {
        final List<Object> startable = new ArrayList<>();
        for (final Object component : waiting) {
            if (canStart(component, waiting)) {
                startable.add(component);
            }
        }
        if (startable.isEmpty()) {
            return null;
        }
        // stable sort: registration order among equal priorities
        Collections.sort(startable, new Comparator<Object>() {
            @Override
            public int compare(final Object a, final Object b) {
                // Sorts in descending startPriority order. Example: if A has no Produces fields
                // (MIN_VALUE) and B produces at priority 5, B goes first. The waiting list stays
                // in registration order because remove does not reorder it.
                return Integer.compare(startPriority(b.getClass()), startPriority(a.getClass()));
            }
        });
        return startable.get(0);
    }

    private boolean canStart(final Object component, final List<Object> waiting) {
        for (final Field field : annotatedFields(component.getClass(), Consumes.class)) {
            final Class<?> type = consumedType(field);
            for (final Object other : waiting) {
                // A component waits while any other waiting component produces a type it consumes,
                // so injection happens only once every producer of that type is active.
                if (other != component && produces(other.getClass(), type)) {
                    return false;
                }
            }
            // A Many field needs no service now and may receive an empty view. A plain field needs
            // getService to find a service now.
            if (field.getType() != Many.class && getService(type) == null) {
                return false;
            }
        }
        return true;
    }

    private void activate(final Object component) {
        final Class<?> clazz = component.getClass();
        for (final Field field : annotatedFields(clazz, Consumes.class)) {
            final Class<?> type = consumedType(field);
            // Fields are injected before any Activate method runs, so those methods can use them.
            setField(component, field, field.getType() == Many.class ? manyOf(type) : getService(type));
        }
        for (final Method method : annotatedMethods(clazz, Activate.class)) {
            call(component, method);
        }
        // The component is added only after all its Activate methods return. If one throws, this
        // component's Deactivate methods are not called during cleanup.
        synchronized (mActiveComponents) {
            mActiveComponents.add(component);
        }
        for (final Field field : annotatedFields(clazz, Produces.class)) {
            // Fields are read after activation, so values that Activate assigned are the ones
            // published.
            final Object produced = getField(component, field);
            if (produced != null) {
                final ServiceInstance serviceInstance = new ServiceInstance(field);
                serviceInstance.setService(produced);
                mServices.add(serviceInstance);
            } else {
                // A null field publishes nothing. Unless another service of that type exists, a
                // plain consumer of that type then cannot start, and start fails with the
                // unsatisfied-services error.
                Logger.w("%s did not produce %s", clazz.getSimpleName(), field.getName());
            }
        }
        Logger.d("Activated %s", clazz.getSimpleName());
    }

    private void deactivateAll() {
        final List<Object> active;
        // The list is copied and cleared under the lock, so a second call, such as shutDown after
        // a failed start, finds nothing left to deactivate.
        synchronized (mActiveComponents) {
            active = new ArrayList<>(mActiveComponents);
            mActiveComponents.clear();
        }
        Collections.reverse(active);
        for (final Object component : active) {
            for (final Method method : annotatedMethods(component.getClass(), Deactivate.class)) {
                try {
                    // A failing Deactivate method is logged, and the remaining methods and
                    // components are still deactivated.
                    call(component, method);
                } catch (ComponentException e) {
                    Logger.e(e, "Deactivating %s failed", component.getClass().getSimpleName());
                }
            }
            Logger.d("Deactivated %s", component.getClass().getSimpleName());
            for (final Field field : annotatedFields(component.getClass(), Produces.class)) {
                for (final ServiceInstance service : mServices) {
                    // Services are removed by identity with the field's current value, so a
                    // directly registered service holding the same instance is removed too. The
                    // copy-on-write list allows removal during this loop.
                    if (service.getService() == getField(component, field)) {
                        mServices.remove(service);
                    }
                }
            }
        }
    }

    private static boolean produces(final Class<?> clazz, final Class<?> type) {
        for (final Field field : annotatedFields(clazz, Produces.class)) {
            // Matches exact field type only, so a produced subtype does not hold back a consumer
            // of its supertype.
            if (field.getType() == type) {
                return true;
            }
        }
        return false;
    }

    private static int startPriority(final Class<?> clazz) {
        // A component that produces nothing gets MIN_VALUE and sorts after any producer. Otherwise
        // the highest priority among its Produces fields counts.
        int priority = Integer.MIN_VALUE;
        for (final Field field : annotatedFields(clazz, Produces.class)) {
            priority = Math.max(priority, field.getAnnotation(Produces.class).priority());
        }
        return priority;
    }

    private <T> Many<T> manyOf(final Class<T> type) {
        // The view keeps no snapshot, so a Many injected early also sees services produced later.
        return new ServicesOfType<>(type);
    }

    /** The type a consuming field wants: its own type, or T of Many&lt;T&gt;. */
    private static Class<?> consumedType(final Field field) {
        // A field of type Foo yields Foo, and a field of type Many<Foo> yields Foo.
        if (field.getType() != Many.class) {
            return field.getType();
        }
        final Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            final Type argument = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        // Rejects a raw Many, or a type argument that is parameterized, a wildcard or a type
        // variable. Inside start, this rejection becomes a start failure.
        throw new ComponentException("Many field " + field.getName() + " needs a class type argument");
    }

    private static List<Field> annotatedFields(final Class<?> clazz,
                                               final Class<? extends java.lang.annotation.Annotation> annotation) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                // Covers private and inherited instance fields, subclass first, up to but
                // excluding Object. setAccessible lets setField and getField reach private fields.
                if (field.isAnnotationPresent(annotation) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static List<Method> annotatedMethods(final Class<?> clazz,
                                                 final Class<? extends java.lang.annotation.Annotation> annotation) {
        final List<Method> methods = new ArrayList<>();
        // getMethods returns public methods only, inherited ones included, so a non-public
        // Activate or Deactivate method is never called.
        for (final Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                methods.add(method);
            }
        }
        return methods;
    }

    private static void call(final Object component, final Method method) {
        try {
            // The method is called with no arguments. An exception it throws becomes the cause of
            // the ComponentException.
            method.invoke(component);
        } catch (IllegalAccessException e) {
            throw new ComponentException("Cannot call " + method, e);
        } catch (InvocationTargetException e) {
            throw new ComponentException(component.getClass().getSimpleName() + "." + method.getName()
                    + " failed: " + e.getCause(), e.getCause());
        }
    }

    private static void setField(final Object component, final Field field, final Object value) {
        try {
            field.set(component, value);
        } catch (IllegalAccessException e) {
            throw new ComponentException("Cannot inject " + field, e);
        }
    }

    private static Object getField(final Object component, final Field field) {
        try {
            return field.get(component);
        } catch (IllegalAccessException e) {
            throw new ComponentException("Cannot read " + field, e);
        }
    }

    /**
     * Produces the simple class names in list form, for example [A, B], for the
     * unsatisfied-services message.
     */
    private static String names(final List<Object> components) {
        final List<String> names = new ArrayList<>();
        for (final Object component : components) {
            names.add(component.getClass().getSimpleName());
        }
        return names.toString();
    }

    /** All services of a type, highest priority first, as they are at the time of iteration. */
    private class ServicesOfType<T> implements Many<T> {
        private final Class<T> mType;

        ServicesOfType(final Class<T> type) {
            mType = type;
        }

        @Override
        public Iterator<T> iterator() {
            // Matches and sorts again on every iteration. The descending comparator in a stable
            // sort keeps registration order among services of equal priority.
            final List<ServiceInstance> matching = new ArrayList<>();
            for (final ServiceInstance service : mServices) {
                if (service.isMatching(mType)) {
                    matching.add(service);
                }
            }
            Collections.sort(matching, new Comparator<ServiceInstance>() {
                @Override
                public int compare(final ServiceInstance a, final ServiceInstance b) {
                    return Integer.compare(b.getPriority(), a.getPriority());
                }
            });
            final List<T> result = new ArrayList<>();
            for (final ServiceInstance service : matching) {
                result.add(mType.cast(service.getService()));
            }
            return result.iterator();
        }
    }
}
