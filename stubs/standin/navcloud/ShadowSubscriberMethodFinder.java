/*
 * Stand-in for Android's reflection, which lets EventBus call the public onEvent methods of subscribers whose class
 * is not public (the anonymous listeners of NavCloud and the app); the JVM under Robolectric refuses that call
 * unless the method is made accessible. A Robolectric shadow of EventBus's SubscriberMethodFinder: it runs the real
 * finder, then marks the methods found accessible.
 */
package standin.navcloud;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "de.greenrobot.event.SubscriberMethodFinder", isInAndroidSdk = false)
public class ShadowSubscriberMethodFinder {

    @RealObject
    private Object finder;

    @Implementation
    protected List<?> findSubscriberMethods(Class<?> subscriberClass) throws ReflectiveOperationException {
        Method real = null;
        for (Method method : finder.getClass().getDeclaredMethods()) {
            if (method.getName().startsWith("$$robo$$") && method.getName().endsWith("$findSubscriberMethods")) {
                real = method;
            }
        }
        real.setAccessible(true);
        List<?> found = (List<?>) real.invoke(finder, subscriberClass);
        for (Object subscriberMethod : found) {
            Field method = subscriberMethod.getClass().getDeclaredField("method");
            method.setAccessible(true);
            ((Method) method.get(subscriberMethod)).setAccessible(true);
        }
        return found;
    }
}
