/*
 * Base for models whose state is fed by Android broadcasts. On prepare it registers an inner
 * receiver with the subclass's filter, then stores the subclass's initial state, then reports
 * prepared. On shutdown it unregisters that receiver. Each received intent is handed to the
 * subclass's onReceive, which decides the new state.
 */
package com.obsatro.mydrive.commons.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * ModelListener that registers a BroadcastReceiver to get state updates.
 */
public abstract class BroadcastReceiverModel<T> extends DataModel<T> {
    /**
     * Kept as a single final instance because unregisterReceiver must be given the same object
     * that was registered.
     */
    private final MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver();
    private final Context mContext;

    public BroadcastReceiverModel(Context context) {
        mContext = context;
    }

    @Override
    protected final void onPrepare(PreparedCallback callback) {
        mContext.registerReceiver(mBroadcastReceiver, getIntentFilter());
        // setState rejects null, so getInitialState must never return null. DataModel's prepare
        // also throws if no state is set when prepared() runs, which is why this line comes before
        // callback.prepared().
        setState(getInitialState());
        callback.prepared();
    }

    @Override
    protected final void onShutdown() {
        // Android's unregisterReceiver throws IllegalArgumentException if the receiver is not
        // registered, so shutdown is only valid after prepare.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    protected Context getContext() {
        return mContext;
    }

    protected abstract IntentFilter getIntentFilter();

    protected abstract T getInitialState();

    protected abstract void onReceive(Context context, Intent intent);

    /**
     * BroadcastReceiver implementation that passes through received intents
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards to the outer model's abstract onReceive, not to this method, which would
            // recurse.
            BroadcastReceiverModel.this.onReceive(context, intent);
        }
    }
}
