// Stand-in for android.arch.lifecycle.Lifecycle and its LifecycleRegistry (Android architecture components,
// lifecycle): the state of a LifecycleOwner, which tells its observers of every change.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class Lifecycle {

    public enum State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        public boolean isAtLeast(State state) {
            return compareTo(state) >= 0;
        }
    }

    /** Told of each state change of the owner. */
    public interface LifecycleObserver {
        void onStateChanged(State state);
    }

    private final List<LifecycleObserver> mObservers = new ArrayList<>();
    private State mState = State.INITIALIZED;

    public State getCurrentState() {
        return mState;
    }

    public void addObserver(LifecycleObserver observer) {
        mObservers.add(observer);
    }

    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    /** Moves the owner to a new state (the registry's markState). */
    public void markState(State state) {
        if (state == mState) {
            return;
        }
        mState = state;
        for (LifecycleObserver observer : new ArrayList<>(mObservers)) {
            observer.onStateChanged(state);
        }
    }
}
