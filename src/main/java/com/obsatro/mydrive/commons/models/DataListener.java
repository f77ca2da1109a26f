package com.obsatro.mydrive.commons.models;

import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.eventbus.StickyEventBusRegistry;

/**
 * Base class of {@link DataModel}. It enables you to call prepare() and shutdown(). This will
 * initialize and terminate this DataListener.
 * <p/>
 * A DataListener implements 2 methods:
 * {@link #onPrepare(DataListener.PreparedCallback)} and {@link #onShutdown()}. They will be
 * called when you use {@link #prepare()} and {@link #shutdown()}.
 * <p/>
 * It uses a {@link StickyEventBus} internally that is shared across all {@link ViewModel}s and
 * {@link DataModel}s, enabling a simple way of communicating between them, using @Subscribe.
 * <p/>
 * @see DataModel where you implement the data model that updates the {@link ViewModel}s
 */
public abstract class DataListener {
    private final StickyEventBus mEventBus;

    /**
     * Volatile so isPrepared() sees the flag set in prepared(), whichever thread called it.
     */
    private volatile boolean isPrepared = false;

    protected boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Register your model initialization code into {@link DataListener#onPrepare(DataListener.PreparedCallback)}.
     * This model is only available in {@link ViewModel#bind(ViewModel.Callback)} after the callback
     * {@link PreparedCallback#prepared()} has been called. If you need initialization in order to
     * define the starting value of a {@link DataModel#getCurrentState()}}, that initialization needs
     * to be done before calling {@link PreparedCallback#prepared()}.
     */
    public interface PreparedCallback {
        void prepared();
    }

    /**
     * Optional hook run inside prepared(), after bus registration and before the flag is set.
     * DataModel uses it to check that an initial state exists.
     */
    protected Runnable dataModelCallbackPreparedCalledTask;

    protected DataListener() {
        // Every DataListener and ViewModel looks up the bus named "ModelEventBus". The shared name
        // is what connects models and view models.
        mEventBus = StickyEventBusRegistry.get("ModelEventBus");
    }

    private final PreparedCallback mDataModelCallback = new PreparedCallback() {
        @Override
        public void prepared() {
            // Order: join the bus, run the hook, then mark prepared. If the hook throws,
            // isPrepared stays false and state changes are stored without being posted.
            mEventBus.register(DataListener.this);
            if (dataModelCallbackPreparedCalledTask != null) {
                dataModelCallbackPreparedCalledTask.run();
            }
            isPrepared = true;
        }
    };

    public void prepare() {
        // This only starts preparation. The listener becomes prepared when the subclass calls the
        // callback, which may happen later.
        onPrepare(mDataModelCallback);
    }

    protected abstract void onPrepare(PreparedCallback callback);

    public final void shutdown() {
        // Leaves the bus first, then lets the subclass release its resources, then clears the
        // flag.
        mEventBus.unregister(this);
        onShutdown();
        isPrepared = false;
    }

    protected abstract void onShutdown();

    protected StickyEventBus getEventBus() {
        return mEventBus;
    }
}
