package com.obsatro.mydrive.commons.models;

import android.os.Handler;

import com.google.common.base.Preconditions;

import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.eventbus.StickyEventBusRegistry;

/**
 * A {@link ViewModel} is a class in which the connection between the data and Android classes
 * are made and can be given to the view layer for presentation.
 * You can write this class assuming that its execution threads differs from the execution threads
 * of the {@link DataModel} that interacts with a {@link ViewModel}.
 * <p/>
 * You can extend this class and implement a {@link ViewModel.Callback} to get updates
 * from the {@link DataModel} while respecting lifecycles of activities.
 * <p/>
 * Conceptually the flow is:
 * You implement the {@link #onBind(ViewModel.Callback)} to register for {@link DataModel}s of choice.
 * The {@link DataModel} posts its state (any type) on the shared event bus, where this
 * {@link ViewModel} receives it in a @Subscribe method.
 * In that subscribe method, the {@link ViewModel} Subscribe method must call {@link #runOnUiThread(Runnable)}
 * which will have your {@link com.obsatro.mydrive.commons.models.ViewModel.Callback} interface informed.
 */
public abstract class ViewModel<T extends ViewModel.Callback> {

    private final StickyEventBus mModelEventBus;

    /**
     * Volatile because bind() and unbind() write it on the caller's thread, while queued runnables
     * read it on the UI thread.
     */
    private volatile boolean mBound = false;
    private volatile Handler mUiThreadHandler;

    public interface Callback {
        void onBound();
    }

    protected ViewModel() {
        // new Handler() binds to the Looper of the constructing thread. Construct on the UI
        // thread; a thread without a Looper throws RuntimeException.
        mUiThreadHandler = new Handler();
        // Same bus name as DataListener, so view models receive what data models post.
        mModelEventBus = StickyEventBusRegistry.get("ModelEventBus");
    }

    /**
     * Binds the ViewModel to a callback.
     * @param callback a non-null callback implementation for this viewmodel.
     */
    public void bind(T callback) {
        Preconditions.checkArgument(callback != null, "A ViewModel cannot be instantiated without accompanying callback interface.");
        // Created only if missing; an existing Handler and its Looper are kept.
        if (mUiThreadHandler == null) {
            mUiThreadHandler = new Handler();
        }
        // Set before onBind(), so UI runnables posted while onBind() subscribes are not skipped.
        mBound = true;
        onBind(callback);
    }

    public void unbind() {
        // Cleared before onUnbind(), so runnables already queued are skipped when they run.
        mBound = false;
        onUnbind();
    }

    /**
     * Let the {@link ViewModel} subscribe to the {@link DataModel}s of choice.
     */
    protected abstract void onBind(T callback);

    protected abstract void onUnbind();

    protected StickyEventBus getModelEventBus() {
        return mModelEventBus;
    }

    /**
     * Calling this method will ensure that your code is executed on the UI thread.
     * When one of your subscribe methods is called and you want to tell
     * your view that a certain state has been reached,
     * you can do it as follows:
     * <p/>
     * <pre>
     *  runOnUiThread(new Runnable() {
     *      {@literal @}Override
     *      public void run() {
     *         mCallback.onDataUpdated(data);
     *      }
     *  });
     * </pre>
     * <p/>
     * The code passed in the run() method will be executed on the UI thread.
     */
    protected void runOnUiThread(final Runnable r) {
        // Without a Handler the runnable is dropped silently.
        if (mUiThreadHandler != null) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable is executed later on the UI thread; skip it when the
                    // view model has been unbound in the meantime.
                    if (mBound) {
                        r.run();
                    }
                }
            });
        }
    }

    protected boolean isBound() {
        return mBound;
    }
}
