/*
 * Turns connection-state events from the model event bus into notification callbacks. onBind
 * registers an inner subscriber and starts from a not-connected state. Each event is handled on
 * the UI thread and forwarded only when it differs from the last state seen. onUnbind unregisters
 * the subscriber and clears the state.
 */
package com.obsatro.mydrive.applink.notification;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.models.ViewModel;

import nl.sylevia.commons.logging.Logger;

public class NotificationViewModel extends ViewModel<NotificationViewModel.Callback> {

    private Callback mCallback;
    private ModelInput mModelInput;
    private PndConnectionState mCurrentState;

    /** Implemented by subscribers. */
    public interface Callback extends ViewModel.Callback {

        /**
         * This methods should display the notification  when a device is connected.
         *
         * @param deviceModel the device model.
         */
        void displayConnected(final String deviceModel);

        /**
         * Remove the notification.
         */
        void removeNotification();
    }

    @Override
    protected void onBind(final Callback callback) {
        mCallback = callback;
        mModelInput = new ModelInput();
        // Starting from ENABLED_NOT_CONNECTED means a first event equal to it produces no callback
        // at all.
        mCurrentState = new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED);

        // Registration happens before onBound, so the callback may already receive events once it
        // is told it is bound.
        getModelEventBus().register(mModelInput);
        mCallback.onBound();

    }

    @Override
    protected void onUnbind() {
        getModelEventBus().unregister(mModelInput);
        mCurrentState = null;
        mModelInput = null;
    }

    private class ModelInput {

        @Subscribe
        public void handleNewState(final PndConnectionState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("New PndConnectionState received: " + state);
                    if (isBound()) {
                        // Null and repeated states are dropped. For example, two ENABLED_CONNECTED
                        // events in a row give one displayConnected call, as judged by
                        // PndConnectionState.equals.
                        if (state != null && (!state.equals(mCurrentState))) {
                            // Only ENABLED_CONNECTED shows the device. Every other state,
                            // including ENABLED_NOT_CONNECTED, leads to removeNotification.
                            if (state.getState() == PndConnectionState.ConnectionState.ENABLED_CONNECTED) {
                                mCallback.displayConnected(state.getConnectedPndType());
                            }
                            else {
                                mCallback.removeNotification();
                            }
                            // The state is recorded only after the callback, so the next
                            // comparison is against the last forwarded state.
                            mCurrentState = state;
                        }
                    }
                }
            });

        }
    }
}
