package com.obsatro.mydrive.applink.datamodel;

import android.content.Context;
import android.content.Intent;

import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.models.DataListener;
import com.obsatro.mydrive.commons.models.DataModel;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * Data model that reads the connected value to the HU.
 */
public class ConnectedModel extends DataModel<ConnectedState> {

    /**
     * Action to be used to recognize the action.
     */
    private static final String CONNECTED_STATE_ACTION =
            "com.obsatro.mydrive.applink.action.CONNECTED_STATE_CHANGED";

    /**
     * Key that needs to be used to either put or take the data from the broadcast action.
     */
    private static final String CONNECTED_STATE_KEY = "connected_state";

    private final CommunicationDevice mCommunicationDevice;
    /**
     * Each open or close updates the state through setStateAndPostIfChanged and then broadcasts
     * regardless. The broadcast is sent even when the state did not change.
     */
    private final CommunicationDevice.CommunicationSubscription mSubscription =
            new EmptyCommunicationSubscription() {
                @Override
                public void connectionOpened() {
                    setStateAndPostIfChanged(new ConnectedState(true));
                    broadcastConnectedState(true);
                }

                @Override
                public void connectionClosed() {
                    setStateAndPostIfChanged(new ConnectedState(false));
                    broadcastConnectedState(false);
                }
            };

    private final Context mContext;

    /**
     * Constructor with all necessary params for the model.
     * @param context Context of the application.
     * @param communicationDevice Communication device for subscribe and getting the connection
     *                            status.
     */
    public ConnectedModel(final Context context, final CommunicationDevice communicationDevice) {

        mContext = context;
        mCommunicationDevice = communicationDevice;
    }

    @Override
    protected void onPrepare(final DataListener.PreparedCallback callback) {

        // The starting disconnected state is set without posting, so nothing is announced on
        // prepare. The first open after that posts.
        mCommunicationDevice.subscribe(mSubscription);
        setState(new ConnectedState(false));
        callback.prepared();
    }

    @Override
    protected void onShutdown() {

        // Disconnected is posted before unsubscribing, so listeners end in the disconnected state.
        // Only the model is updated here; no broadcast is sent.
        setStateAndPostIfChanged(new ConnectedState(false));
        mCommunicationDevice.unsubscribe(mSubscription);
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public ConnectedState getState() { return super.getCurrentState(); }

    protected void postCurrentState(final StickyEventBus stickyEventBus) {
        stickyEventBus.post(getState());
    }

    private void broadcastConnectedState(final boolean connectedState) {

        // Receivers match on CONNECTED_STATE_ACTION and read a boolean extra under
        // CONNECTED_STATE_KEY. The intent names no package or component, so any receiver
        // registered for the action gets it.
        final Intent intent = new Intent();
        intent.setAction(CONNECTED_STATE_ACTION);
        intent.putExtra(CONNECTED_STATE_KEY, connectedState);
        mContext.sendBroadcast(intent);
    }
}
