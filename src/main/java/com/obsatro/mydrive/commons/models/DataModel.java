package com.obsatro.mydrive.commons.models;

import com.google.common.base.Preconditions;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * A {@link DataModel} implements data updating and posting of data to a {@link ViewModel}.
 * For this, you need to implement a {@link #postCurrentState(StickyEventBus)} to post the data to
 * the shared {@link StickyEventBus}. Subclasses should also implement a method that is annotated
 * with @{@link StickyEventBus.ProvideCurrentStateEvent}.
 * {@link #getCurrentState()} provides access to the state of the data.
 * <p/>
 * The initial state has to be set with {@link #setState(Object)} during
 * {@link #onPrepare(DataListener.PreparedCallback)}, before calling
 * {@link DataListener.PreparedCallback#prepared()}. Later changes are applied with
 * {@link #setStateAndPostIfChanged(Object)}, which also posts the new state once prepared.
 */
public abstract class DataModel<T> extends DataListener {
    /**
     * Null means no state has been set yet. Volatile so getCurrentState() can read it without the
     * mutex.
     */
    private volatile T currentState;
    private final Object currentStateMutex = new Object();

    @Override
    public void prepare() {
        // The check runs inside prepared(). Calling prepared() before any setState() throws
        // IllegalStateException there.
        dataModelCallbackPreparedCalledTask = new Runnable() {
            @Override
            public void run() {
                if (currentState == null) {
                    throw new IllegalStateException("Initial value should be set before calling callback.prepared()");
                }
            }
        };
        super.prepare();
    }

    protected void setStateAndPostIfChanged(T newState) {
        synchronized (currentStateMutex) {
            // Equal states are dropped, so subscribers see only real changes. Before the model is
            // prepared, the value is stored but not posted.
            if (currentState == null || !currentState.equals(newState)) {
                currentState = newState;
                if (isPrepared()) {
                    postCurrentState(getEventBus());
                }
            }
        }
    }

    protected void setState(T newState) {
        // Null is rejected with IllegalArgumentException because null marks "no state yet".
        Preconditions.checkArgument(newState != null, "Null cannot be used as a state");
        synchronized (currentStateMutex) {
            // Never posts. A caller that needs subscribers informed must post itself.
            if (currentState == null || !currentState.equals(newState)) {
                currentState = newState;
            }
        }
    }

    protected T getCurrentState() {
        return currentState;
    }

    protected abstract void postCurrentState(StickyEventBus stickyEventBus);
}
