package nl.sylevia.commons.threading;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Set;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * A thin layer with utility functions to create an proxy to provide a non-blocking means
 * of communication.
 */
@Log(tag = "AsyncProxyCreator")
public final class AsyncProxyCreator {

    /**
     * Only calls matching one of these entries by name, argument count and return type may block
     * the caller. Every other call is enqueued and returns at once. Blocking also needs the
     * queue's own wait flag to be set.
     */
    private static final ArrayList<MethodDescription> sDataPathMethods = new ArrayList<>();
    static {
        // data path methods may wait for completion on the queue
        sDataPathMethods.add(new MethodDescription("write", 1, void.class));
        sDataPathMethods.add(new MethodDescription("process", 1, void.class));
        sDataPathMethods.add(new MethodDescription("postRequestToSendData", 2, void.class));
        sDataPathMethods.add(new MethodDescription("close", 0, void.class));
    }

    private AsyncProxyCreator() {
        // This class shouldn't be instantiated
    }

    /**
     * Creates a {@link Proxy} for the given {@code interface} that puts all interactions
     * with it into the given {@code NamedQueue}.
     * @param syncInterface Interface to proxy.
     * @param namedQueue The named queue to use.
     * @return An asynchronous version of the {@code interface}.
     */
    public static <T> T createAsyncProxy(T syncInterface, NamedQueue namedQueue) {
        // The proxy implements every interface of the implementation class and of its
        // superclasses, so it can be cast to any of them. The cast to T is unchecked: if T is a
        // concrete class, the ClassCastException surfaces where the caller assigns the result.
        return (T) Proxy.newProxyInstance(
                                syncInterface.getClass().getClassLoader(),
                                getAllInterfaces(syncInterface.getClass()),
                                new AsyncInvocationHandler<>(syncInterface, namedQueue));
    }

    /**
     * Given a Class, return all the interfaces that it implements, as well as the
     * interfaces those interfaces extend, and so on. This method seems complicated
     * because there may be repeated interfaces (in case of diamond inheritance for instance),
     * so I have to make sure they are not returned twice
     *
     * @param implementationClass The {@link Class} to inspect.
     * @return An {@code array} with all Interface {@link Class}s the given implementation
     *  subclasses or implements.
     */
    private static Class<?>[] getAllInterfaces(Class<?> implementationClass) {
        // A null class has no interfaces to proxy, so this fails early with
        // IllegalArgumentException.
        Preconditions.checkArgument(implementationClass != null);
        Set<Class<?>> interfacesFound = Sets.newHashSet();

        getAllInterfacesRecursive(implementationClass, interfacesFound);

        // A hash set has no defined order, so the interface order handed to Proxy is not fixed.
        return interfacesFound.toArray(new Class<?>[interfacesFound.size()]);
    }

    /**
     * @param baseClass The {@link Class} to inspect.
     * @param interfacesFound All interface {@link Class}s the given {@code baseClass} subclasses
     *  or implements so far. This set is updated by the recursion.
     */
    private static void getAllInterfacesRecursive(Class<?> baseClass, Set<Class<?>> interfacesFound) {
        // Walks superclasses as well as interfaces. For example, class C extends B implements I,
        // where B implements J and J extends K, yields {I, J, K}. An interface reached twice
        // through a diamond is stored once, though its subtree is walked again.
        while (baseClass != null) {
            Class<?>[] baseClassInterfaces = baseClass.getInterfaces();
            for (Class<?> baseClassInterface : baseClassInterfaces) {
                interfacesFound.add(baseClassInterface);
                // For an interface getSuperclass() is null, so this call only walks the interfaces
                // it extends.
                getAllInterfacesRecursive(baseClassInterface, interfacesFound);
            }
            
            // Move up the class hierarchy
            baseClass = baseClass.getSuperclass();
        }
    }

    /**
     * An entry for a {@link java.lang.reflect.Method} entry that we need to process.
     */
    private static class MethodDescription {
        private final String mName;
        private final int mArgCount;
        private final Class<?> mReturnType;

        /**
         * Constructor for a {@link MethodDescription}.
         * @param name The name of the {@link Method}.
         * @param argCount The number of arguments the {@link Method} has.
         * @param returnType The type this {@link Method} returns.
         */
        public MethodDescription(String name, int argCount, Class<?> returnType) {
            mName = name;
            mArgCount = argCount;
            mReturnType = returnType;
        }

        /**
         * Provide access to the method's name.
         * @return THe name of the method.
         */
        public String getName() {
            return mName;
        }

        /**
         * Provide access to the number of arguments of the method.
         * @return The number of arguments of the method.
         */
        public int getArgCount() {
            return mArgCount;
        }

        /**
         * Hand back the return type of the method.
         */
        public Class<?> getReturnType() {
            return mReturnType;
        }
    }

    /**
     * Handles intercepting all calls to the underlying service and translating them into
     * async calls on the named queue.
     * @param <T> The type of which an instance is used as service abstraction.
     */
    private static class AsyncInvocationHandler<T> implements InvocationHandler {

        private final T mSyncInterface;
        private final NamedQueue mNamedQueue;

        /**
         * Constructor for an {@link AsyncInvocationHandler}.
         * @param syncInterface The implementation of the interface.
         * @param namedQueue The queue to enqueue the calls into.
         */
        public AsyncInvocationHandler(T syncInterface, NamedQueue namedQueue) {
            mSyncInterface = syncInterface;
            mNamedQueue = namedQueue;
        }

        @Override
        public Object invoke(Object proxy, final Method m, final Object[] args) throws Throwable {
            Object result;
            if (isHashCodeMethod(m, args)) {
                result = mSyncInterface.hashCode();
            } else if (isToStringMethod(m, args)) {
                result = mSyncInterface.toString();
            } else if (isEqualsMethod(m, args)) {
                // The argument is compared with this handler and with the wrapped instance, not
                // with the proxy itself.
                result = equals(args[0]) || mSyncInterface.equals(args[0]);
            } else {
                // Only the listed data path methods may block the caller. Whether they actually
                // block is decided by the queue.
                final boolean shouldWaitForCompletion = isDataPathMethod(m, args);
                mNamedQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // This runs on the queue thread. Exceptions thrown by the
                                    // target arrive wrapped in InvocationTargetException and are
                                    // only logged, so they never reach the caller.
                                    m.invoke(mSyncInterface, args);
                                } catch(IllegalArgumentException illegalArgument) {
                                    Logger.e(illegalArgument, illegalArgument.getMessage());
                                } catch(IllegalAccessException illegalAccess) {
                                    Logger.e(illegalAccess, illegalAccess.getMessage());
                                } catch(InvocationTargetException invocationTarget) {
                                    Logger.e(invocationTarget, invocationTarget.getMessage());
                                }
                            }
                        }, shouldWaitForCompletion);
                /** Checking for the return value */
                if (!m.getReturnType().equals(void.class)) {
                    throw new IllegalArgumentException(
                        "It's impossible to use AsyncProxy with methods returning values, class="
                            + mSyncInterface.getClass().toString() + " method="
                            + m.getName());
                }
                // Only void methods reach this point, and the proxy returns null for them.
                result = null;
            }

            return result;
        }

        /**
         * Determines whether this is a data path method whose execution may be waited for.
         * @param m The {@link Method} to check.
         * @param args The arguments of the {@link java.lang.reflect.InvocationHandler#invoke(Object, java.lang.reflect.Method, Object[])}.
         * @return If this is a data path method.
         */
        private boolean isDataPathMethod(Method m, Object[] args) {
            for (MethodDescription methodDescription : sDataPathMethods) {
                if (isMethod(m, args, methodDescription.getName(), methodDescription.getArgCount(), methodDescription.getReturnType())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Test if this is the {@link java.lang.Object#equals(Object)} method.
         * @param m The {@link Method} to check for.
         * @param args The arguments of the {@link java.lang.reflect.InvocationHandler#invoke(Object, java.lang.reflect.Method, Object[])}.
         * @return If this is the {@link java.lang.Object#equals(Object)} method.
         */
        private boolean isEqualsMethod(Method m, Object[] args) {
            return isMethod(m, args, "equals", 1, boolean.class);
        }

        /**
         * Test if this is the {@link java.lang.Object#toString()} method.
         * @param m The {@link Method} to check for.
         * @param args The arguments of the {@link java.lang.reflect.InvocationHandler#invoke(Object, java.lang.reflect.Method, Object[])}.
         * @return If this is the {@link java.lang.Object#toString()} method.
         */
        private boolean isToStringMethod(Method m, Object[] args) {
            return isMethod(m, args, "toString", 0, String.class);
        }

        /**
         * Test if this is the {@link java.lang.Object#hashCode()} method.
         * @param m The {@link Method} to check for.
         * @param args The arguments of the {@link java.lang.reflect.InvocationHandler#invoke(Object, java.lang.reflect.Method, Object[])}.
         * @return If this is the {@link java.lang.Object#hashCode()} method.
         */
        private boolean isHashCodeMethod(Method m, Object[] args) {
            return isMethod(m, args, "hashCode", 0, int.class);
        }

        /**
         * Filter out the method from the {@link java.lang.reflect.Method} lists.
         * @param m The {@link Method} to check.
         * @param args The arguments of the {@link java.lang.reflect.InvocationHandler#invoke(Object, java.lang.reflect.Method, Object[])}.
         * @param name The name of the {@link Method}.
         * @param argCount The {@link Method}'s number of arguments.
         * @param returnType The {@link Method}'s return type.
         * @return If this is that method.
         */
        private boolean isMethod(Method m, Object[] args, String name, int argCount, Class<?> returnType) {
            // A call without arguments reaches invoke with args set to null, so null counts as
            // zero arguments.
            int argLength = args != null ? args.length : 0;
            // Parameter types are not compared, so any overload with the same name, count and
            // return type also matches, e.g. any one-argument void write.
            return m.getName().equals(name) && argLength == argCount && m.getReturnType().equals(returnType);
        }
    }
}
