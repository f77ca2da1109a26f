// Stand-in for android.arch.lifecycle.LiveData (Android architecture components, lifecycle): an observable value
// that tells its active observers (forever ones, or ones whose owner is started) of each new value.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one value with a version number; each observer's wrapper records the last version it got
 * and receives onChanged only while active, while onActive and onInactive fire as the active count
 * leaves or reaches zero.
 */
public abstract class LiveData<T> {

    private final Map<Observer<? super T>, Wrapper> mObservers = new LinkedHashMap<>();
    private int mActiveCount;
    private int mVersion = -1;
    private T mData;

    private class Wrapper implements Lifecycle.LifecycleObserver {
        final Observer<? super T> mObserver;
        final LifecycleOwner mOwner;
        boolean mActive;
        int mLastVersion = -1;

        Wrapper(LifecycleOwner owner, Observer<? super T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        boolean shouldBeActive() {
            return mOwner == null || mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(Lifecycle.State state) {
            if (state == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
            } else {
                setActive(shouldBeActive());
            }
        }

        void setActive(boolean active) {
            if (active == mActive) {
                return;
            }
            mActive = active;
            mActiveCount += active ? 1 : -1;
            if (active && mActiveCount == 1) {
                onActive();
            } else if (!active && mActiveCount == 0) {
                onInactive();
            }
            if (mActive) {
                consider(this);
            }
        }
    }

    private void consider(Wrapper wrapper) {
        if (wrapper.mActive && wrapper.mLastVersion < mVersion && mObservers.get(wrapper.mObserver) == wrapper) {
            wrapper.mLastVersion = mVersion;
            wrapper.mObserver.onChanged(mData);
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || mObservers.containsKey(observer)) {
            return;
        }
        Wrapper wrapper = new Wrapper(owner, observer);
        mObservers.put(observer, wrapper);
        owner.getLifecycle().addObserver(wrapper);
        wrapper.setActive(wrapper.shouldBeActive());
    }

    public void observeForever(Observer<? super T> observer) {
        if (mObservers.containsKey(observer)) {
            return;
        }
        Wrapper wrapper = new Wrapper(null, observer);
        mObservers.put(observer, wrapper);
        wrapper.setActive(true);
    }

    public void removeObserver(Observer<? super T> observer) {
        Wrapper wrapper = mObservers.remove(observer);
        if (wrapper == null) {
            return;
        }
        if (wrapper.mOwner != null) {
            wrapper.mOwner.getLifecycle().removeObserver(wrapper);
        }
        wrapper.setActive(false);
    }

    public T getValue() {
        return mData;
    }

    protected void setValue(T value) {
        mVersion++;
        mData = value;
        for (Wrapper wrapper : mObservers.values().toArray(new LiveData.Wrapper[0])) {
            consider(wrapper);
        }
    }

    protected void postValue(final T value) {
        // Each post schedules its own setValue, unlike the library, which keeps only the latest
        // pending value and delivers it once.
        new Handler(Looper.getMainLooper()).post(() -> setValue(value));
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
