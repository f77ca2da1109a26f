/*
 * Stand-in for a phone's clock while a thread waits on a ConditionVariable: Android counts block(timeout) with
 * SystemClock, which Robolectric's paused looper holds still, so a timeout that a phone reaches would never come.
 * The car link needs it: its reading thread, stopped while it reports its own disconnect, holds the link's close
 * for up to 10 seconds. A Robolectric shadow whose block(timeout) counts the time on the JVM's clock.
 */
package standin.android;

import java.util.concurrent.TimeUnit;

import android.os.ConditionVariable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ConditionVariable.class)
public class ShadowConditionVariable {

    @RealObject
    private ConditionVariable condition;

    @Implementation
    protected boolean block(final long timeoutMs) {
        if (timeoutMs == 0) {
            condition.block();
            return true;
        }
        synchronized (condition) {
            final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            long left;
            while (!isOpen() && (left = end - System.nanoTime()) > 0) {
                try {
                    condition.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
                } catch (InterruptedException ignored) {
                    // as Android's block, which goes on waiting
                }
            }
            return isOpen();
        }
    }

    private boolean isOpen() {
        return ReflectionHelpers.<Boolean>getField(condition, "mCondition");
    }
}
