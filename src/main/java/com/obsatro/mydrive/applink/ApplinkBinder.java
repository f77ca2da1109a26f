package com.obsatro.mydrive.applink;

import android.os.Binder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binder for the {@link ApplinkService}.
 * Allows clients to subscribe for applink life-cycle event.
 */
public class ApplinkBinder extends Binder {
    /**
     * Copy-on-write, so callbacks can subscribe or unsubscribe while applinkFailed is looping,
     * even from another thread. Each loop walks a snapshot taken when it starts.
     */
    private final List<ApplinkLifecycleCallback> mApplinkLifecycleCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Subscribe to applink life-cycle events.
     * This method is safe to call whiteout calling {@link #unsubscribeApplinkLifecycleEvent(ApplinkLifecycleCallback)}.
     * @param callback The callback this subscriber wants to receive notifications on.
     */
    public void subscribeApplinkLifecycleEvent(ApplinkLifecycleCallback callback) {
        // Duplicates are kept: a callback added twice is notified twice, and one unsubscribe
        // removes only one of the entries.
        mApplinkLifecycleCallbacks.add(callback);
    }

    /**
     * Unsubscribe from applink life-cycle events.
     * @param callback The callback this subscriber wants to stop receiving notifications on.
     */
    public void unsubscribeApplinkLifecycleEvent(ApplinkLifecycleCallback callback) {
        mApplinkLifecycleCallbacks.remove(callback);
    }

    /**
     * Called when the applink services stopped (unexpectedly?).
     * @param throwable The Throwable that was the cause.
     */
    void applinkFailed(Throwable throwable) {
        // If a callback throws, the callbacks after it in the list are not notified.
        for (ApplinkLifecycleCallback callback : mApplinkLifecycleCallbacks) {
            callback.applinkStoppedUnexpectedly(throwable);
        }
    }

    public interface ApplinkLifecycleCallback {
        /**
         * Called when the applink service stopped (unexpectedly?).
         * @param throwable The Throwable that was the cause.
         */
        void applinkStoppedUnexpectedly(Throwable throwable);
    }
}
