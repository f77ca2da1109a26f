/*
 * A view model that relays UserLoginState events from the shared bus to its callback as a plain
 * logged-in flag. onBind stores the callback, subscribes and reports onBound. onUnbind
 * unsubscribes. Each event is delivered through runOnUiThread, which drops it if the model was
 * unbound before it ran.
 */
package com.obsatro.mydrive.commons.models;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.events.UserLoginState;

/**
 * {@link UserLoginStateModel} forwards changes of the user login state to the subscribed listeners.
 */
public class UserLoginStateModel extends ViewModel<UserLoginStateModel.Callback> {

    public interface Callback extends ViewModel.Callback {
        void onUserLoginStateChanged(boolean loggedIn);
    }

    private Callback mCallback;

    @Override
    protected void onUnbind() {
        getModelEventBus().unregister(this);
    }

    @Override
    protected void onBind(Callback callback) {
        mCallback = callback;
        // The callback is stored before registering, so an event delivered right after
        // registration already has a target.
        getModelEventBus().register(this);
        mCallback.onBound();
    }

    @Subscribe
    public void handleNewState(final UserLoginState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a null callback when an event arrives before any bind has stored
                // one.
                if (mCallback != null) {
                    mCallback.onUserLoginStateChanged(state.getLoggedInState());
                }
            }
        });
    }

}
